package com.dorridor.iam.device

import android.content.Context
import android.content.res.Configuration
import java.util.Calendar

/**
 * Colours and shapes for the capture surfaces: under Aura the palette follows the sky picked
 * for the current minute, under Classic it is a day or a night pair.
 */
class CapturePalette private constructor(
    val aura: Boolean,
    /** whether this palette is the dark variant */
    val night: Boolean,
    private val sky: AuraColours?,
) {
    /**
     * AURA builds these by position, so reordering the fields would silently swap colours in every
     * sky.
     */
    class AuraColours(
        val key: String,
        val minute: Int,
        val dark: Boolean,
        val sheet: Int,
        val ink: Int,
        val muted: Int,
        val soft: Int,
        val onInk: Int,
        val ember: Int,
        val orb: Int,
        val orbInk: Int,
    )

    val captureGlyph: Boolean = false

    // -- plate + ink ---------------------------------------------------------
    // Under Aura the sky decides, under Classic the night flag does.

    val plate = sky?.orb ?: if (night) 0xFF1F5B57.toInt() else 0xFFF4F1EA.toInt()
    val lines = sky?.orbInk ?: if (night) 0xFFEEEAE2.toInt() else 0xFF1F5B57.toInt()

    /**
     * The mark and floater colours ignore the sky and use the Classic pair even under Aura.
     */
    val markPlate = if (night) 0xFF1F5B57.toInt() else 0xFFF4F1EA.toInt()
    val markLines = if (night) 0xFFEEEAE2.toInt() else 0xFF1F5B57.toInt()
    val dot = 0xFFD9A85B.toInt()

    val flPlate = if (night) 0xFF1F5B57.toInt() else 0xFFF4F1EA.toInt()
    val flMark = if (night) 0xFFEEEAE2.toInt() else 0xFF1F5B57.toInt()
    val flShadowNear = if (night) 0.30f else 0.20f
    val flShadowFar = if (night) 0.30f else 0.24f

    val act = sky?.ink ?: if (night) 0xFF86C5BD.toInt() else 0xFF1F5B57.toInt()
    val onAct = sky?.onInk ?: if (night) 0xFF0B2523.toInt() else 0xFFFFFFFF.toInt()
    /**
     * This is the same colour as act.
     */
    val word = act

    // -- notes -----------------------------------------------------------------

    val noteFill = sky?.sheet ?: if (night) 0xFF23211E.toInt() else 0xFFFFFFFF.toInt()
    /**
     * This is transparent under Classic, where notes get no edge.
     */
    val noteEdge = sky?.let { if (night) 0x1AFFFFFF else 0x17111114 } ?: 0
    val hair = sky?.let { if (night) 0x14FFFFFF else 0x12111114 }
        ?: if (night) 0xFF151413.toInt() else 0xFFECE8DF.toInt()

    val ember = sky?.ember ?: if (night) 0xFFEE8C6E.toInt() else 0xFFB4452A.toInt()
    /**
     * White except on Classic night, where the ember is light and needs dark text.
     */
    val onEmber = if (sky == null && night) 0xFF1E1C19.toInt() else 0xFFFFFFFF.toInt()

    // -- geometry ----------------------------------------------------------------

    val soft = sky?.soft ?: if (night) 0xFF7A736A.toInt() else 0xFF8A8378.toInt()
    /**
     * The shape values depend only on aura, never on night.
     */
    val noteRadius = if (aura) 24f else 16f
    val wordRadius = if (aura) 20f else 10f
    val btnHeight = if (aura) 40f else 44f
    val titleTrack = if (aura) -0.015f else -0.01f

    // ACTION TONE
    val primary = sky?.ink ?: if (night) 0xFF86C5BD.toInt() else 0xFF1F5B57.toInt()
    /**
     * This matches onAct, while onRec below differs from onEmber under Aura at night.
     */
    val onPrimary = sky?.onInk ?: if (night) 0xFF0B2523.toInt() else 0xFFFFFFFF.toInt()
    val primaryText = sky?.ink ?: if (night) 0xFF93CEC6.toInt() else 0xFF1F5B57.toInt()
    val rec = sky?.ember ?: if (night) 0xFFEE8C6E.toInt() else 0xFFB4452A.toInt()
    val onRec = sky?.let { if (night) 0xFF111114.toInt() else 0xFFFFFFFF.toInt() }
        ?: if (night) 0xFF2B0F07.toInt() else 0xFFFFFFFF.toInt()

    // SURFACES
    val card = sky?.sheet ?: if (night) 0xFF2E2B27.toInt() else 0xFFFFFFFF.toInt()
    val raised = sky?.let {
        // On a dark sky the sheet is lightened by 8% white, and on a light sky it is darkened by
        // 7% near-black.
        over(if (it.dark) 0xFFFFFFFF.toInt() else 0xFF111114.toInt(), if (it.dark) 0.08f else 0.07f, it.sheet)
    } ?: if (night) 0xFF23211E.toInt() else 0xFFFFFFFF.toInt()
    val text = sky?.ink ?: if (night) 0xFFEEEAE2.toInt() else 0xFF1E1C19.toInt()
    val muted = sky?.muted ?: if (night) 0xFFA9A297.toInt() else 0xFF625C54.toInt()
    val edge = sky?.soft ?: if (night) 0xFF7A736A.toInt() else 0xFF8A8378.toInt()
    val ring = sky?.ink ?: if (night) 0xFF93CEC6.toInt() else 0xFF2A6B66.toInt()
    val hairline = sky?.let { if (night) 0x1AFFFFFF else 0x17111114 }
        ?: if (night) 0x29FFFFFF else 0x241E1C19
    val shadow = sky?.let { if (night) 0x99000000.toInt() else 0x38000000 }
        ?: if (night) 0x99000000.toInt() else 0x441E1C19

    /**
     * This is transparent under Classic.
     */
    val cardEdge = sky?.let { if (night) 0x21FFFFFF else 0xD9FFFFFF.toInt() } ?: 0

    // -- DROP mode ---------------------------------------------------------------
    val drop = 0xB81E1C19.toInt()
    val dropOver = 0xE01E1C19.toInt()

    // -- shape ---------------------------------------------------------------------

    val cardRadius = if (aura) 22f else 16f
    val panelRadius = if (aura) 28f else 20f
    val buttonRadius = if (aura) 22f else 10f

    /** Classic titles use the serif face, Aura titles do not. */
    val serifTitles = !aura

    /** Identifies the palette: "aura:<sky>" or "classic:day"/"classic:night". */
    val key = sky?.let { "aura:" + it.key } ?: if (night) "classic:night" else "classic:day"

    companion object {
        /** Added to the computed wait so the turn lands just after the minute changes. */
        private const val TURN_SLACK_MS = 500L

        /** Gradient stops of the default glow. */
        val GLOW = intArrayOf(0xFF5B8CFF.toInt(), 0xFFA35BFF.toInt(), 0xFFFF5FA2.toInt(), 0xFFFF9B47.toInt(), 0xFF5B8CFF.toInt())

        /**
         * The palette for the current theme, minute and sun. Under Aura the sky is looked up by
         * the key FloaterForm picks, falling back to the first one.
         */
        fun of(context: Context): CapturePalette {
            val theme = WidgetLook.theme(context)
            val minute = Sky.minuteNow()
            val sun = WidgetLook.sun(context)
            return if (WidgetLook.isAura(context)) {
                val key = FloaterForm.auraLight(theme, minute, sun)
                // An unknown key falls back to AURA[0], the night sky.
                val sky = AURA.firstOrNull { it.key == key } ?: AURA[0]
                // Under Aura, night always equals the sky's dark flag, so the night checks in the
                // Aura branches follow the sky.
                CapturePalette(aura = true, night = sky.dark, sky = sky)
            } else {
                CapturePalette(
                    aura = false,
                    night = FloaterForm.classicDark(theme, systemNight(context), minute, sun),
                    sky = null,
                )
            }
        }

        /**
         * Milliseconds until the palette next turns, seen from [calendar], or null when
         * FloaterForm reports no upcoming turn.
         */
        fun nextTurnMs(context: Context, calendar: Calendar = Calendar.getInstance()): Long? {
            val now = Sky.minuteNow(calendar)
            val turns = FloaterForm.minutesToTurn(
                WidgetLook.isAura(context), WidgetLook.theme(context),
                now, WidgetLook.sun(context), systemNight(context),
            ) ?: return null
            // Subtracted because turns counts whole minutes from the start of the current minute,
            // not from now.
            val elapsed = calendar.get(Calendar.SECOND) * 1000L +
                calendar.get(Calendar.MILLISECOND)
            // Worked example: three minutes to the turn seen at 12:05:42.300 gives 3 * 60000 -
            // 42300 + 500 = 138200 ms.
            return turns * 60_000L - elapsed + TURN_SLACK_MS
        }

        private fun systemNight(context: Context): Boolean =
            context.resources.configuration.uiMode and
                /**
                 * Only the night bits of uiMode are compared, so "not specified" counts as day.
                 */
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

        /** [alpha] of fg laid over bg, as an opaque colour. */
        private fun over(fg: Int, alpha: Float, bg: Int): Int {
            fun ch(shift: Int) =
                Math.round(((fg shr shift) and 0xFF) * alpha + ((bg shr shift) and 0xFF) * (1 - alpha))
            // Alpha is forced to full and fg's own alpha byte is ignored. For example, white at
            // 0.08 over 0xFF1F1F26 gives 0xFF313137 (red 255*0.08 + 31*0.92 = 48.92, rounded to
            // 49).
            return 0xFF000000.toInt() or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }

        /** The Aura skies, each with its key and starting minute. */
        val AURA = listOf(
            AuraColours("night", 120, true, 0xFF1F1F26.toInt(), 0xFFF3F3F6.toInt(), 0xFFDFDFE3.toInt(), 0xFFB8B9BF.toInt(), 0xFF111114.toInt(), 0xFFD0603F.toInt(), 0xFF7A57CC.toInt(), 0xFFFFFFFF.toInt()),
            AuraColours("dawn", 400, false, 0xFFFDFCFB.toInt(), 0xFF111114.toInt(), 0xFF434143.toInt(), 0xFF5D5A5A.toInt(), 0xFFFFFFFF.toInt(), 0xFFB4452A.toInt(), 0xFFD9C6F0.toInt(), 0xFF111114.toInt()),
            AuraColours("morning", 600, false, 0xFFFCFCFB.toInt(), 0xFF111114.toInt(), 0xFF4A494A.toInt(), 0xFF636262.toInt(), 0xFFFFFFFF.toInt(), 0xFFB4452A.toInt(), 0xFFB3D3F6.toInt(), 0xFF111114.toInt()),
            AuraColours("afternoon", 840, false, 0xFFFCFCFC.toInt(), 0xFF111114.toInt(), 0xFF46474B.toInt(), 0xFF5F6064.toInt(), 0xFFFFFFFF.toInt(), 0xFFB4452A.toInt(), 0xFFC2EBDC.toInt(), 0xFF111114.toInt()),
            AuraColours("golden", 1030, false, 0xFFFDFCFA.toInt(), 0xFF111114.toInt(), 0xFF403E3F.toInt(), 0xFF5A5756.toInt(), 0xFFFFFFFF.toInt(), 0xFFB4452A.toInt(), 0xFFF29C7A.toInt(), 0xFF111114.toInt()),
            AuraColours("evening", 1200, true, 0xFF222129.toInt(), 0xFFF3F3F6.toInt(), 0xFFE8E8EC.toInt(), 0xFFC1C0C7.toInt(), 0xFF111114.toInt(), 0xFFD0603F.toInt(), 0xFF6353BC.toInt(), 0xFFFFFFFF.toInt()),
        )
    }
}
