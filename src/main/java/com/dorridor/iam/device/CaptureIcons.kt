/*
 * Supplies glyph paths, parsed from SVG path data on first access, and a helper that draws a
 * 24-unit icon as a rounded stroke at a chosen pixel size and colour. The mark paths use their own
 * MARK_W by MARK_H space, so they must be scaled from those constants rather than drawn with
 * stroke(). Each lazy property returns the same Path object on every access.
 */
package com.dorridor.iam.device

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.core.graphics.PathParser

/**
 * Capture glyphs: the portal mark and stroke icons on a 24-unit grid
 * (1.75 round-cap stroke).
 */
object CaptureIcons {

    /** Intrinsic coordinate space of the mark paths. */
    const val MARK_W = 722.9f
    const val MARK_H = 529.4f

    // --- Mark geometry ---
    val MARK_DOT: Path by lazy {
        // The dot and the lines share the mark's coordinate space, so one transform applied to
        // both keeps them aligned.
        PathParser.createPathFromPathData(
            "M29 67.2a67.2 67.2 0 1 0 134.4 0a67.2 67.2 0 1 0 -134.4 0Z",
        )
    }
    val MARK_LINES: Path by lazy {
        PathParser.createPathFromPathData(
            "M0 171.3H326C388.5 171.3 455.8 224.4 455.8 308.1V417.4C455.8 470 479.8 504.2 515.9 519.4V529.4H191.2C128.4 529.4 77.1 480.3 77.1 413.3V277.2C77.1 222.8 45.6 190.1 0 188.3ZM153.7 192.2C174 206.9 206.5 240.5 206.5 295.7V405C206.5 473.8 254.1 511.4 309.7 511.4H371.8C344.4 492 329.9 459.6 329.9 428V309.3C329.9 234.2 275.4 192.2 216.8 192.2ZM432.6 171.3H557.9C619.2 171.3 675.2 221.8 675.2 289.5V429.4C675.2 456.6 685.3 499.3 722.9 519.4V529.4H652.7C588.8 529.4 544.1 483.2 544.1 424.1V299.5C544.1 230.6 502.3 192.2 452.5 182.4C442.6 180.4 439.1 178.8 432.6 171.3Z",
        )
    }

    // --- Capture icons (24-unit grid) ---
    val CHECK: Path by lazy { PathParser.createPathFromPathData("M5 12.5 10 17.5 19 7") }
    val MIC: Path by lazy {
        PathParser.createPathFromPathData(
            "M12 3.5a2.75 2.75 0 0 1 2.75 2.75v5a2.75 2.75 0 0 1-5.5 0v-5A2.75 2.75 0 0 1 12 3.5zM6.5 11a5.5 5.5 0 0 0 11 0M12 16.5v4",
        )
    }
    val PAUSE: Path by lazy { PathParser.createPathFromPathData("M9 6.5v11M15 6.5v11") }
    val SEARCH: Path by lazy { PathParser.createPathFromPathData("M5 10.75a5.75 5.75 0 1 0 11.5 0a5.75 5.75 0 1 0-11.5 0zM15 15l4.5 4.5") }
    val CLOSE: Path by lazy { PathParser.createPathFromPathData("M6.5 6.5l11 11M17.5 6.5l-11 11") }
    val STOP: Path by lazy { PathParser.createPathFromPathData("M9 6.5h6a2.5 2.5 0 0 1 2.5 2.5v6a2.5 2.5 0 0 1-2.5 2.5H9A2.5 2.5 0 0 1 6.5 15V9A2.5 2.5 0 0 1 9 6.5z") }
    val RIBBON: Path by lazy { PathParser.createPathFromPathData("M7.25 3.75h9.5c.55 0 1 .45 1 1V20.5L12 16.6l-5.75 3.9V4.75c0-.55.45-1 1-1z") }

    /** Draw a 24-unit path centred on (cx, cy), scaled to a [sizePx] square. */
    fun stroke(
        canvas: Canvas,
        path: Path,
        cx: Float,
        cy: Float,
        sizePx: Float,
        color: Int,
        alpha: Float,
        paint: Paint,
    ) {
        // Translating by half the size and then scaling by sizePx/24 places grid point (12, 12) at
        // (cx, cy). For example, sizePx 48 gives s = 2, so the 1.75 stroke width becomes 3.5 px.
        val s = sizePx / 24f
        canvas.save()
        canvas.translate(cx - sizePx / 2f, cy - sizePx / 2f)
        canvas.scale(s, s)
        // Reset discards the caller's paint settings, so colour and alpha come only from the
        // arguments.
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.75f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = color
        // Set after color, because setting the colour also replaces the paint's alpha with the
        // colour's own.
        paint.alpha = (255 * alpha.coerceIn(0f, 1f)).toInt()
        canvas.drawPath(path, paint)
        // Restoring undoes the translate and scale, so the caller's canvas is left as it was.
        canvas.restore()
    }
}
