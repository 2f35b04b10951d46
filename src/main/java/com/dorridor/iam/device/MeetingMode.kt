package com.dorridor.iam.device

import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import java.util.Date

/**
 * Meeting capture on the phone: starts a capture on an open call, reads its
 * captions once a second while it runs, and handles marks, pause, the
 * captions-off card and the end.
 *
 * It also watches a call app that was already open when capture turned on,
 * and may press its captions control.
 */
class MeetingMode(private val svc: CaptureButtonService) {

    private val handler = Handler(Looper.getMainLooper())

    val session: MeetingSession? get() = session_
    private var session_: MeetingSession? = null
    private var shownState: MeetingSession.State? = null

    /** True while a call is being captured. */
    val active: Boolean get() = session_ != null
    /** True when the capture's state is anything but clean capture. */
    val dim: Boolean get() {
        val s = session_ ?: return false
        // A null state counts as not dim.
        return s.state().let { it != null && it != MeetingSession.State.CAPTURING }
    }
    /** The live line for the face; null when no call is being captured. */
    fun label(): String? {
        val s = session_ ?: return null
        return MeetingWords.label(s.platform, s.lines, s.state())
    }
    fun noticeText(): String? {
        val s = session_ ?: return null
        return MeetingWords.notice(s.platform, s.lines, s.paused)
    }

    private fun clock(ms: Long): String =
        DateFormat.getTimeFormat(svc).format(Date(ms))

    // ---------- a tap on the capture button, during a capture ----------

    /** The mark tray; null when closed. */
    private var tray: View? = null
    private var loudCard: View? = null
    /** When IAM itself pressed CC; a click soon after it is its echo. */
    private var ownPressAt: Long = 0L

    /** While a call captures: the button opens and closes the tray of marks. Otherwise it may start a capture. */
    fun tap(app: String?): Boolean {
        if (session_ != null) {
            // During a capture every tap is taken and no second capture can start.
            if (tray != null) closeTray() else openTray()
            return true
        }
        // Nothing is capturing. This is the only door to starting — and only
        // on a call app that is open.
        val platform = MeetingApps.platform(app) ?: return false
        val pkg = app ?: return false
        if (pkg in CaptureStore.neverRead(svc)) return false
        if (!MeetingStore.on(svc)) {
            // Off: this one time, a card answers, with both answers one tap away.
            if (MeetingStore.offered(svc)) return false
            MeetingStore.setOffered(svc)
            svc.showNote(
                "Capture this call's captions? Set it up in IAM.",
                emptyList(),
                listOf(
                    CaptureCards.Action("Just the app", false) { svc.captureApp() },
                    CaptureCards.Action("Set up", true) { openSetup() }
                ), 6000
            )
            return true
        }
        // Both the Accessibility setting and a live service instance are needed.
        if (!CaptureScreenService.enabled(svc) || CaptureScreenService.instance == null) {
            // A note beside the button points to Accessibility.
            svc.showNote(
                "To capture this call's captions, turn on IAM in Android's Accessibility.",
                emptyList(),
                listOf(CaptureCards.Action("Open", true) { openSetup() }), 6000
            )
            return true
        }
        start(pkg, platform)
        return true
    }

    private fun openSetup() {
        try {
            svc.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("iam://settings/meeting-phone"))
                .setPackage(svc.packageName)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {}
    }

    // ---------- start ----------

    private fun start(pkg: String, platform: String) {
        val now = System.currentTimeMillis()
        val id = Uuid7.next(now)
        val s = MeetingSession(id, pkg, platform, ForegroundApp.label(svc, pkg), now)
        session_ = s
        // Starting at CAPTURING means the first look's changed() only acts on a departure from
        // clean capture, with no "Captions on" note at start.
        shownState = MeetingSession.State.CAPTURING
        MeetingStore.keepLive(svc, s, now)
        MeetingScreenReader.refollow()
        MeetingStore.push(svc, s.startRead(), exact = true)
        svc.sweep()
        svc.showNote(MeetingWords.started(platform),
            listOf("Tap the button to mark a line or pause."),
            listOf(CaptureCards.Action("Stop", false) { stop(false) }), 4200)
        // One immediate read at start, then the poll.
        look()
        // Removing first keeps a single poll chain if start runs while one is still queued.
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, MeetingRules.POLL_MS)
        svc.refresh()
    }

    // ---------- the poll ----------

    private val poll: Runnable = object : Runnable {
        override fun run() {
            val s = session_ ?: return
            val now = System.currentTimeMillis()
            // Keep following the call whatever the column did.
            if (!MeetingScreenReader.following(s.app)) MeetingScreenReader.refollow()
            // A screen that is off counts as away, so the grace also runs while the phone sleeps.
            val inFront = svc.screenIsOn() && MeetingScreenReader.shown(s.app)
            if (!inFront) {
                // The call's window is gone: turned away — or the screen is off.
                // Read nothing; the grace runs.
                s.away(now)
                if (s.awayOver(now)) {
                    // left = true makes the end time come from endAt rather than now, which is up
                    // to AWAY_GRACE_MS later.
                    stop(quiet = false, left = true)
                    return
                }
                // changed() still runs while away, so the AWAY note can show.
                changed()
                handler.postDelayed(this, MeetingRules.POLL_MS)
                return
            }
            if (s.awayAt != null) s.back(now)
            look()
            handler.postDelayed(this, MeetingRules.POLL_MS)
        }
    }

    /** Read once — from the poll, and right away after a window event or a tap. */
    private fun look() {
        val s = session_ ?: return
        val now = System.currentTimeMillis()
        val read = MeetingScreenReader.read(s.app)
        // A snapshot is pushed only when see reports a new line; exact = false.
        if (read != null && s.see(read, now)) {
            // A new line: one snapshot.
            MeetingStore.push(svc, s.snapRead(read, now), exact = false)
        }
        // While nothing is being said, one small beat now and then.
        if (s.quietTickDue(now)) {
            MeetingStore.push(svc, s.head("tick", now), exact = false)
        }
        s.checkLoud(now)
        // While the call is captured, auto-captions keep watching its app too.
        if (read != null) autoLook(s.app)
        changed()
    }

    // ---------- the call that was already open when capture turned on ----------

    private var autoApp: String? = null
    private var autoPending = false
    private val auto = AutoCaptions()
    private val readNow = Runnable { look() }
    private val autoRun = Runnable {
        // Cleared first so an autoLook inside this run can schedule the next one.
        autoPending = false
        autoApp?.let { autoLook(it) }
    }
    private val beat: Runnable = object : Runnable {
        override fun run() {
            val pkg = auto.app ?: return
            val now = System.currentTimeMillis()
            // With the screen off the call counts as alive, since it cannot be seen in front.
            if (!svc.screenIsOn() || MeetingScreenReader.inFront(pkg)) auto.alive(pkg, now)
            // The beat stops reposting once tick returns false.
            if (auto.tick(now)) handler.postDelayed(this, MeetingRules.CALL_BEAT_MS)
        }
    }

    private fun autoAllowed(pkg: String): Boolean {
        return MeetingStore.on(svc) && CaptureStore.on(svc) && CaptureStore.shown(svc) &&
            !CaptureStore.paused(svc) && !CaptureStore.probe(svc) &&
            pkg !in CaptureStore.neverRead(svc) && CaptureScreenService.instance != null
    }

    /** A window changed: a read is owed a moment later, so it gets one. */
    fun windowChanged(pkg: String) {
        // With no capture, a window change only schedules an auto-look, delayed by POLL_MS.
        if (session_ == null) { autoSoon(pkg, MeetingRules.POLL_MS); return }
        if (pkg != session_!!.app) return
        handler.removeCallbacks(readNow)
        handler.postDelayed(readNow, MeetingRules.READ_DEBOUNCE_MS)
    }

    /** A click on the call's captions control by you: read again a moment after. */
    fun clicked(pkg: String, label: String?) {
        val s = session_ ?: return
        val now = System.currentTimeMillis()
        if (pkg != s.app) return
        // A click within 1500 ms of IAM's own press is its echo, not the user.
        if (now - ownPressAt < 1500L) return
        if (!CaptionReader.isCaptionsControl(label)) return
        s.toggledByYou(now)
        handler.removeCallbacks(readNow)
        handler.postDelayed(readNow, 1200L)
    }

    /** Schedules one auto-look at a call app, unless one is already pending for it. */
    private fun autoSoon(pkg: String, delayMs: Long) {
        if (MeetingApps.platform(pkg) == null) return
        // Repeat events for the app already pending do not push its look back; a different app
        // replaces the pending one.
        if (autoPending && autoApp == pkg) return
        handler.removeCallbacks(autoRun)
        autoApp = pkg
        autoPending = true
        handler.postDelayed(autoRun, delayMs)
    }

    private fun autoLook(pkg: String) {
        if (!autoAllowed(pkg) || !svc.screenIsOn()) return
        val now = System.currentTimeMillis()
        if (!auto.wants(pkg, now)) {
            // Not asked to look — but a call that is open still has to be seen
            // alive. One light liveness read.
            if (MeetingScreenReader.inFront(pkg)) auto.alive(pkg, now)
            return
        }
        val (signal, cc) = MeetingScreenReader.captions(pkg) ?: return
        val hadCall = auto.inCall
        // ownPressAt is set before the press so the click it causes falls inside the 1500 ms echo
        // window in clicked() and is not counted as the user's toggle.
        if (auto.see(pkg, signal, now) && cc != null) {
            ownPressAt = now
            MeetingScreenReader.press(cc)
        }
        // The call just opened: start the beat that watches it.
        if (!hadCall && auto.inCall) { handler.removeCallbacks(beat); handler.postDelayed(beat, MeetingRules.CALL_BEAT_MS) }
        // While captions are awaited and nothing captures, this reschedules itself every
        // AUTO_SETTLE_MS.
        if (auto.waiting && session_ == null) autoSoon(pkg, MeetingRules.AUTO_SETTLE_MS)
    }

    // ---------- the switched-off detector and the words ----------

    private fun changed() {
        val s = session_ ?: return
        // A null state shows nothing and leaves shownState as it was.
        val st = s.state() ?: return
        val shown = shownState
        if (st == shown) return
        shownState = st
        when (st) {
            MeetingSession.State.LOUD -> showLoud()
            MeetingSession.State.OFF_BY_YOU -> {
                hideLoud()
                if (svc.visibleNow()) svc.showNote("You switched captions off",
                    listOf("IAM leaves them off. Lines start again when you turn them on."),
                    listOf(CaptureCards.Action("Stop", false) { stop(false) }), 8000)
            }
            MeetingSession.State.CAPTURING -> {
                hideLoud()
                // Back from the captions-off card: IAM confirms in words, once.
                if (shown == MeetingSession.State.LOUD && svc.visibleNow())
                    svc.showNote("Captions on. IAM is capturing.", emptyList(), emptyList(), 2400)
            }
            MeetingSession.State.AWAY -> if (svc.visibleNow())
                svc.showNote(MeetingWords.backWithin(s.platform), emptyList(), emptyList(), 3200)
            MeetingSession.State.PAUSED -> { /* nothing extra to show while paused */ }
        }
        svc.refresh()
    }

    // ---------- the mark tray ----------

    private fun openTray() {
        val s = session_ ?: return
        // Closing first means there is never more than one tray.
        closeTray()
        svc.hideNote()
        val card = MeetingCards.tray(svc.ui, svc.palette, s, svc.sideWidth(),
            onMark = { kind -> mark(kind) },
            onPause = { togglePause() },
            onStop = { stop(false) },
            onClose = { closeTray() })
        // The tray is kept only if it was added; otherwise the next tap tries to open it again.
        if (svc.addBeside(card, above = true)) tray = card
    }

    fun closeTray() {
        val t = tray ?: return
        // Cleared before the fade so a second close is a no-op.
        tray = null
        // With reduced motion the collapse takes 0 ms.
        svc.fadeOut(t, collapseMs = if (CaptureMotion.reduced(svc)) 0 else 140)
    }

    private fun mark(kind: String) {
        val s = session_ ?: return
        val now = System.currentTimeMillis()
        // The mark's identity is made here, by the same rule the capture id uses.
        val markId = Uuid7.next(now)
        MeetingStore.push(svc, s.head("mark", now).put("mark", markId).put("kind", kind), exact = true)
        closeTray()
        // A tick, then a short note that can undo the mark.
        svc.tick()
        svc.showNote(MeetingWords.marked(kind, clock(now)), emptyList(),
            listOf(CaptureCards.Action("Undo", true) { unmark(markId) }),
            MeetingRules.MARK_NOTE_MS)
    }

    private fun unmark(markId: String) {
        // An Undo after stop pushes nothing.
        val s = session_ ?: return
        MeetingStore.push(svc, s.head("unmark", System.currentTimeMillis()).put("mark", markId), exact = true)
        svc.showNote("Mark taken back.", emptyList(), emptyList(), 1600)
    }

    private fun togglePause() {
        val s = session_ ?: return
        val now = System.currentTimeMillis()
        closeTray()
        if (s.paused) {
            // The event is pushed only when the state actually changed; the note shows either way.
            if (s.resume(now)) MeetingStore.push(svc, s.head("resume", now), exact = true)
            svc.showNote("Capturing again.", emptyList(), emptyList(), 2000)
        } else {
            if (s.pause(now)) MeetingStore.push(svc, s.head("pause", now), exact = true)
            // A pause removes the captions-off card.
            hideLoud()
            svc.showNote("Paused. Nothing new is captured.", emptyList(),
                listOf(CaptureCards.Action("Resume", true) { togglePause() }), 3600)
        }
        changed()
        svc.refresh()
    }

    // ---------- the switched-off card ----------

    private fun showLoud() {
        val s = session_ ?: return
        hideLoud()
        closeTray()
        // When nothing is visible no card is added, yet shownState is already LOUD, so the card is
        // not offered again until the state changes and returns to LOUD.
        if (!svc.visibleNow()) return
        svc.hideNote()
        val card = MeetingCards.loud(svc.ui, svc.palette, s.platform, svc.sideWidth(),
            onTurnOn = { turnOn() },
            onSkip = { stop(false) })
        if (svc.addBeside(card, above = true)) loudCard = card
    }

    private fun hideLoud() {
        val card = loudCard ?: return
        loudCard = null
        svc.remove(card)
    }

    /**
     * IAM presses CC to turn captions back on. If it cannot, a note says
     * where to turn them on, in words.
     */
    private fun turnOn() {
        val s = session_ ?: return
        val now = System.currentTimeMillis()
        hideLoud()
        s.turnOnPressed(now)
        // shownState is synced here so the next changed() does not react to the state
        // turnOnPressed just produced.
        shownState = s.state()
        ownPressAt = now
        if (!MeetingScreenReader.turnOn(s.app)) {
            svc.showNote(MeetingWords.showWhere(s.platform), emptyList(), emptyList(), 6000)
        }
        // Whether it took is found on the next read.
        handler.postDelayed(readNow, MeetingRules.TURN_ON_CHECK_MS)
        svc.refresh()
    }

    // ---------- lifecycle ----------

    /** The line count of session id changed; the live session takes it on. */
    fun linesChanged(id: String, lines: Int) {
        val s = session_ ?: return
        // Counts for other sessions and unchanged counts are ignored.
        if (id != s.id || lines == s.lines) return
        s.lines = lines
        MeetingStore.keepLive(svc, s, System.currentTimeMillis())
        svc.refresh()
    }

    fun screenOff() { session_?.away(System.currentTimeMillis()) }

    fun stop(quiet: Boolean, left: Boolean = false) {
        val s = session_ ?: return
        val now = System.currentTimeMillis()
        // A left call ends at the actual moment — not the grace's tail.
        val at = if (left) s.endAt(now) else now
        // The end is pushed while the session is still set, before it is cleared.
        MeetingStore.push(svc, s.endRead(at), exact = true)
        session_ = null
        shownState = null
        MeetingStore.keepLive(svc, null, now)
        handler.removeCallbacks(poll)
        // Only poll and readNow are cancelled; autoRun and beat carry on without a capture.
        handler.removeCallbacks(readNow)
        closeTray()
        hideLoud()
        MeetingScreenReader.refollow()
        // quiet ends the capture with no sound or note.
        if (!quiet && svc.visibleNow()) {
            svc.done()
            svc.showNote(MeetingWords.saved(s.platform, s.lines),
                listOf(if (left) MeetingWords.leftLine(s.platform)
                    else "The brief comes after the call. The transcript is on your computer."),
                emptyList(), 4600)
        }
        svc.refresh()
    }
}
