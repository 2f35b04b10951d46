package com.dorridor.iam.device

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SkyTest {
  private val zone = TimeZone.getTimeZone("Europe/Berlin")
  private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
    Calendar.getInstance(zone).apply { clear(); set(y, mo - 1, d, h, mi) }

  @Test
  fun periodsGiveTheFixedThemesAndTheAuraSkysTheirLight() {
    for ((name, minute) in FloaterForm.FIXED) assertEquals(name, Sky.lightAt(minute))
    // Each aura sky's own minute lies in its period.
    for ((key, minute) in listOf("night" to 120, "dawn" to 400, "morning" to 600, "afternoon" to 840,
        "golden" to 1030, "evening" to 1200)) assertEquals(key, Sky.lightAt(minute))
    // Dark exactly outside the sample sunrise and sunset, as the classic sky is.
    val sunrise = FloaterForm.SAMPLE_SUNRISE
    val sunset = FloaterForm.SAMPLE_SUNSET
    for (m in listOf(sunrise - 1, sunrise, sunset - 1, sunset)) assertEquals(m < sunrise || m >= sunset, Sky.isDark(Sky.lightAt(m)))
    assertEquals("night", Sky.lightAt(0))
    assertEquals(12 * 60 + 30, Sky.minuteNow(at(2025, 3, 10, 12, 30)))
  }

  @Test
  fun theNextLightAndMidnightFollowTheLocalClock() {
    val cal = Calendar.getInstance(zone)
    assertEquals(at(2025, 3, 10, 16, 0).timeInMillis, Sky.nextLightAt(at(2025, 3, 10, 12, 30).timeInMillis, cal))
    // At a start the next one is due, and past the last the next day's dawn.
    assertEquals(at(2025, 3, 10, 18, 0).timeInMillis - 8 * 60_000, Sky.nextLightAt(at(2025, 3, 10, 16, 0).timeInMillis, cal))
    assertEquals(at(2025, 3, 11, 6, 12).timeInMillis, Sky.nextLightAt(at(2025, 3, 10, 23, 30).timeInMillis, cal))
    // The clocks go forward at 02:00 on 30 March: dawn is still at 06:12 local.
    assertEquals(at(2025, 3, 30, 6, 12).timeInMillis, Sky.nextLightAt(at(2025, 3, 30, 1, 0).timeInMillis, cal))
    assertEquals(at(2025, 10, 27, 0, 0).timeInMillis, Sky.nextMidnight(at(2025, 10, 26, 10, 0).timeInMillis, cal))
    assertEquals(at(2025, 3, 11, 0, 0).timeInMillis, Sky.nextMidnight(at(2025, 3, 10, 0, 0).timeInMillis, cal))
  }
}
