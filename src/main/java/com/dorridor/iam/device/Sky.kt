package com.dorridor.iam.device

import java.util.Calendar

/**
 * The light of the day by the clock: six periods with the keys CapturePalette.AURA uses.
 * Dawn starts at FloaterForm's sample sunrise (372) and evening at its sample sunset (1072), so the
 * dark periods match the classic sky on the sample day.
 */
object Sky {
    /** Each period and the minute of the day it starts at; night runs on past midnight. */
    private val STARTS = listOf(
        372 to "dawn", 480 to "morning", 720 to "afternoon",
        960 to "golden", 1072 to "evening", 1320 to "night",
    )

    fun minuteNow(calendar: Calendar = Calendar.getInstance()): Int =
        calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

    fun lightAt(minute: Int): String = STARTS.lastOrNull { minute >= it.first }?.second ?: "night"

    fun isDark(light: String): Boolean = light == "night" || light == "evening"

    /** The epoch ms of the next period's start after [now], in [calendar]'s zone. */
    fun nextLightAt(now: Long, calendar: Calendar): Long {
        val at = dayOf(now, calendar)
        val minute = minuteNow((calendar.clone() as Calendar).apply { timeInMillis = now })
        val next = STARTS.firstOrNull { it.first > minute }?.first
            ?: STARTS[0].first.also { at.add(Calendar.DAY_OF_MONTH, 1) }
        at.set(Calendar.HOUR_OF_DAY, next / 60)
        at.set(Calendar.MINUTE, next % 60)
        return at.timeInMillis
    }

    /** The epoch ms of the next local midnight after [now]. */
    fun nextMidnight(now: Long, calendar: Calendar): Long =
        dayOf(now, calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis

    /** A copy of [calendar] at the start of [now]'s day. */
    private fun dayOf(now: Long, calendar: Calendar): Calendar = (calendar.clone() as Calendar).apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
}
