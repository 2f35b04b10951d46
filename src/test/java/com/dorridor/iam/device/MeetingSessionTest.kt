/*
 * Tests MeetingSession's state machine with explicit timestamps and no looper. state() is null
 * while undecided; see, checkLoud, toggledByYou, turnOnPressed, pause, resume, away and back move
 * it between CAPTURING, LOUD, OFF_BY_YOU, PAUSED and AWAY. see answers true only when a read
 * brings lines not seen before. Times are offsets from t0 in rule constants, so checks sit on a
 * boundary or one ms before it.
 */
package com.dorridor.iam.device

import com.dorridor.iam.device.MeetingSession.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingSessionTest {
    private val t0 = 1_000_000L
    private val s = MeetingSession("s1", "us.zoom.videomeetings", "zoom", "Zoom", t0)

    /**
     * region says whether the caption region was found; each word becomes an entry carrying its
     * index.
     */
    private fun read(vararg words: String, region: Boolean = true) =
        MeetingScreenReader.Read(region, words.mapIndexed { i, w -> CaptionEntryRead("Ana", w, i) })

    @Test
    fun undecidedUntilCaptionsShowAndLoudAfterTheirAbsence() {
        // One ms short of NO_CAPTIONS_MS with nothing seen: still undecided.
        s.checkLoud(t0 + MeetingRules.NO_CAPTIONS_MS - 1)
        assertNull(s.state())
        assertTrue(s.see(read("Hi."), t0 + 10))
        assertEquals(State.CAPTURING, s.state())
        // The same line again is not new, so see answers false.
        assertFalse(s.see(read("Hi."), t0 + 20))
        s.see(read(region = false), t0 + 30)
        // Exactly NO_CAPTIONS_MS after the last read with captions, the session turns LOUD.
        s.checkLoud(t0 + 20 + MeetingRules.NO_CAPTIONS_MS)
        assertEquals(State.LOUD, s.state())
        // IAM pressed CC: undecided again, until the next reads tell.
        s.turnOnPressed(t0 + 50_000)
        assertNull(s.state())
        s.see(read("Hi.", "Back."), t0 + 51_000)
        assertEquals(State.CAPTURING, s.state())
    }

    @Test
    fun captionsGoneRightAfterYourClickAreOffByYouNotLoud() {
        s.see(read("Hi."), t0)
        s.toggledByYou(t0 + 100)
        // Captions gone exactly OFF_BY_YOU_WINDOW_MS after the click still count as turned off by
        // the user.
        s.see(read(region = false), t0 + 100 + MeetingRules.OFF_BY_YOU_WINDOW_MS)
        // Much later, checkLoud still leaves OFF_BY_YOU.
        s.checkLoud(t0 + 10 * MeetingRules.NO_CAPTIONS_MS)
        assertEquals(State.OFF_BY_YOU, s.state())
        s.see(read("Hi."), t0 + 11 * MeetingRules.NO_CAPTIONS_MS)
        assertEquals(State.CAPTURING, s.state())
        // Captions gone long after a click are not yours: undecided, then off.
        s.see(read(region = false), t0 + 12 * MeetingRules.NO_CAPTIONS_MS)
        assertNull(s.state())
        // Captions were last seen at 11 × NO_CAPTIONS_MS, so a check at 12 × gives LOUD.
        s.checkLoud(t0 + 12 * MeetingRules.NO_CAPTIONS_MS)
        assertEquals(State.LOUD, s.state())
    }

    @Test
    fun pauseWinsOverAwayAndLinesSaidWhilePausedAreNeverKept() {
        s.see(read("Hi."), t0)
        // pause answers true only when it changes the state; a second pause answers false.
        assertTrue(s.pause(t0 + 1))
        assertFalse(s.pause(t0 + 2))
        s.away(t0 + 3)
        assertEquals(State.PAUSED, s.state())
        assertFalse(s.see(read("Hi.", "Secret."), t0 + 4))
        assertTrue(s.resume(t0 + 5))
        assertFalse(s.resume(t0 + 6))
        // After resume, the away set while paused takes over.
        assertEquals(State.AWAY, s.state())
        s.away(t0 + 10)
        // A second away at t0 + 10 does not move the away time: the grace still counts from t0 +
        // 3.
        assertFalse(s.awayOver(t0 + 3 + MeetingRules.AWAY_GRACE_MS - 1))
        assertTrue(s.awayOver(t0 + 3 + MeetingRules.AWAY_GRACE_MS))
        // While away, endAt gives the away time, not the time passed in.
        assertEquals(t0 + 3, s.endAt(t0 + MeetingRules.AWAY_GRACE_MS))
        s.back(t0 + 20)
        assertEquals(State.CAPTURING, s.state())
        assertEquals(t0 + 30, s.endAt(t0 + 30))
        // The lines read while paused count as already seen, so they are not reported now either.
        assertFalse(s.see(read("Hi.", "Secret."), t0 + 40))
    }

    @Test
    fun aMarkKeepsTheEventTypeAndQuietTicksAreSpaced() {
        // head builds an event with type and session id; the caller adds its own fields.
        val mark = s.head("mark", t0).put("kind", "task")
        assertEquals("mark", mark.getString("type"))
        assertEquals("task", mark.getString("kind"))
        assertEquals("s1", mark.getString("session"))
        assertFalse(s.quietTickDue(t0 + MeetingRules.QUIET_TICK_MS - 1))
        assertTrue(s.quietTickDue(t0 + MeetingRules.QUIET_TICK_MS))
        // A tick was just due, so one ms later none is.
        assertFalse(s.quietTickDue(t0 + MeetingRules.QUIET_TICK_MS + 1))
        s.pause(t0)
        // While paused no quiet tick is due.
        assertFalse(s.quietTickDue(t0 + 10 * MeetingRules.QUIET_TICK_MS))
    }
}
