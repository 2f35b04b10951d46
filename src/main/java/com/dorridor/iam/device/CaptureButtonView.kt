/*
 * Draws and animates a round floating capture button at a fixed square size. Callers push state
 * through the setters, which store fields and call invalidate. Short fades run through animateTo,
 * while two looping animators drive the ring's breathing and the recording dot's blink. onDraw
 * reads all of this state in order: the shadows, the following ring, the plate and its edge, the
 * centre content, the check badge and the count chip. The view never schedules clock redraws
 * itself, and its looping animators are cancelled when it is detached.
 */
package com.dorridor.iam.device

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.max

/**
 * IAM's floating capture button.
 *
 *  Idle        the plate with the mark · a check badge on [tick]
 *  Following   an act ring that breathes · grace holds it still
 *  Recording   an ember plate · a blinking dot over the elapsed clock
 *  Meeting     a count chip at the bottom of the plate
 *  Listening   hides the following ring
 *
 * The count chip caps at "999+" and stays while recording.
 */
class CaptureButtonView(context: Context) : View(context) {

    /**
     * Chooses the glyph drawn in the centre; MIC also turns the plate ember, and PAUSE and TEST
     * give it a muted plate with an edge outline.
     */
    enum class Face { MARK, DONE, MIC, PAUSE, TEST }

    /**
     * box is the side of the square view and r the plate radius; the 72 against 56 difference
     * leaves room outside the plate for the ring, shadows and badge.
     */
    private val box = dp(context, BOX_DP)
    private val r = dp(context, PLATE_DP / 2)

    var palette: CapturePalette = CapturePalette.of(context)
        set(value) { field = value; invalidate() }

    /**
     * faceT runs from 0 to 1 while prevFace fades out and face fades in; it starts at 1, so no
     * cross-fade is drawn at first.
     */
    private var face = Face.MARK
    private var prevFace: Face? = null
    private var faceT = 1f

    /**
     * marked is the badge's target state and badgeT its animated visibility, from 0 hidden to 1
     * shown.
     */
    private var marked = false
    private var badgeT = 0f

    private var grace = false
    private var following = false
    /**
     * ringAlpha fades with following; breath swings between 1 and 0.3 only while the breathing
     * animator runs.
     */
    private var ringAlpha = 0f
    private var breath = 1f

    /**
     * A null count hides the chip; count becomes non-null only through setMeeting.
     */
    private var count: Int? = null
    private var ember = false

    private var recordingSince: Long? = null
    private var listening = false
    private var blink = 1f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var breathing: ValueAnimator? = null
    private var blinking: ValueAnimator? = null

    /**
     * Read on every use, so a change to the motion setting applies from the next call.
     */
    private val reduced get() = CaptureMotion.reduced(context)

    init {
        contentDescription = "IAM\u2019s capture button. Tap to follow this app; hold to talk."
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size ignores the measure specs.
        setMeasuredDimension(box.toInt(), box.toInt())
    }

    fun setFace(next: Face) {
        // Setting the current face again returns early, so a running cross-fade is not restarted.
        if (next == face) return
        prevFace = face
        face = next
        animateTo(0f, 1f, 160) { faceT = it }
    }

    fun currentFace() = face

    fun setFollowing(on: Boolean, inGrace: Boolean) {
        grace = on && inGrace
        if (on != following) {
            following = on
            // Animating from the current ringAlpha lets a reversal mid-fade continue from where
            // the ring is.
            animateTo(ringAlpha, if (on) 1f else 0f, 240) { ringAlpha = it }
        }
        if (!on && marked) {
            marked = false
            // Each badge animator writes only while its state holds, so a later show or hide wins.
            animateTo(badgeT, 0f, 180) { if (!marked) badgeT = it }
        }
        // The ring breathes only while following outside grace, and never under reduced motion.
        if (on && !grace && !reduced) {
            // The null check keeps repeated calls from stacking looping animators.
            if (breathing == null) {
                breathing = ValueAnimator.ofFloat(1f, 0.3f).apply {
                    duration = 2400
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { breath = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
        } else {
            // Once breathing is null, onDraw uses the fixed ring strength rather than the last
            // breath value.
            breathing?.cancel(); breathing = null
        }
        invalidate()
    }

    fun setMeeting(on: Boolean, lines: Int?) {
        // For example, on with null lines gives count 0 and a chip reading "0", while off gives
        // null and hides the chip.
        val c = if (on) lines ?: 0 else null
        if (on == ember && c == count) return
        ember = on; count = c
        invalidate()
    }

    /** Recording start time in epoch millis, or null when not recording.
     * This view owns the blink and the clock text. */
    fun setRecording(since: Long?) {
        // An unchanged start time returns early, so repeated calls do not restart the blink.
        if (since == recordingSince) return
        recordingSince = since
        blinking?.cancel(); blinking = null
        // Resetting to full opacity keeps the dot solid under reduced motion, where no blink
        // animator is made.
        blink = 1f
        if (since != null && !reduced) {
            blinking = ValueAnimator.ofFloat(1f, 0.3f).apply {
                duration = 1200
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { blink = it.animatedValue as Float; invalidate() }
                start()
            }
        }
        invalidate()
    }

    /** Redraws the clock while recording. */
    fun recordingTick() {
        // The clock text advances only when this is called, so the caller must call it
        // periodically while recording.
        if (recordingSince != null) invalidate()
    }

    fun setListening(on: Boolean) {
        listening = on
        invalidate()
    }

    /** Press feedback: the button scales to 0.95 while held and back on release. */
    fun setHolding(on: Boolean) {
        // Reduced motion gives a zero duration, so the scale jumps at once.
        animate().scaleX(if (on) 0.95f else 1f).scaleY(if (on) 0.95f else 1f)
            .setDuration(if (reduced) 0 else if (palette.aura) 90L else 140L).start()
    }

    /** Shows the check badge, once; it stays until following stops. */
    fun tick() {
        if (marked) return
        marked = true
        animateTo(badgeT, 1f, 220) { if (marked) badgeT = it }
    }

    /** Shows DONE briefly, then switches to [then] unless the face changed meanwhile. */
    fun done(then: Face) {
        setFace(Face.DONE)
        // If another setFace happens within the 1400 ms, the face is no longer DONE and the
        // delayed switch does nothing.
        postDelayed({ if (face == Face.DONE) setFace(then) }, 1400)
    }

    /** A small horizontal shake; skipped under reduced motion. */
    fun buzz() {
        if (reduced) return
        // The offsets are keyframes that fade a shake: t 0 → 0, 0.2 → -push, 0.4 → +push, 0.6 →
        // -2/3 push, 0.8 → +2/3 push and 1 → 0, with straight lines between them.
        val push = dp(context, 1.5f)
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 260
            interpolator = LinearInterpolator()
            addUpdateListener {
                val t = it.animatedValue as Float
                translationX = when {
                    t < 0.2f -> -push * (t / 0.2f)
                    t < 0.4f -> -push + 2 * push * ((t - 0.2f) / 0.2f)
                    t < 0.6f -> push - 5f / 3f * push * ((t - 0.4f) / 0.2f)
                    t < 0.8f -> 4f / 3f * push * ((t - 0.6f) / 0.2f) - 2f / 3f * push
                    else -> 2f / 3f * push * (1f - (t - 0.8f) / 0.2f)
                }
            }
            start()
        }
    }

    private fun animateTo(from: Float, to: Float, ms: Long, set: (Float) -> Unit) {
        // Under reduced motion the end value is applied at once and no animator is made.
        if (reduced) { set(to); invalidate(); return }
        // Each call starts a new animator, so callers whose animators may overlap guard their
        // setters, as the badge ones do.
        ValueAnimator.ofFloat(from, to).apply {
            duration = ms
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { set(it.animatedValue as Float); invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // The looping animators would otherwise repeat forever after the view leaves the window.
        breathing?.cancel(); blinking?.cancel()
        breathing = null; blinking = null
        super.onDetachedFromWindow()
    }

    // ---- drawing ----

    /** One shadow layer as a radial falloff around the plate. */
    private fun shadow(canvas: Canvas, cx: Float, cy: Float, blur: Float, alpha: Float) {
        // The gradient is solid from the centre out to r - blur, then fades to nothing at r +
        // blur; with blur 6dp it fades from 6dp inside the plate edge to 6dp outside it.
        val outer = r + blur
        val inner = max(0f, r - blur)
        // Only the alpha byte is set, so the shadow is black at the given strength, clamped to
        // 0..255.
        val c = ((255 * alpha).toInt().coerceIn(0, 255)) shl 24
        paint.reset(); paint.isAntiAlias = true
        paint.shader = RadialGradient(
            cx, cy, outer, intArrayOf(c, c, 0),
            floatArrayOf(0f, inner / outer, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, outer, paint)
        paint.shader = null
    }

    override fun onDraw(canvas: Canvas) {
        val cx = box / 2f; val cy = box / 2f

        // A hot state wins over muted, and idle means neither; only idle uses the palette's shadow
        // strengths.
        val recording = recordingSince != null
        val hot = recording || face == Face.MIC
        val muted = face == Face.PAUSE || face == Face.TEST
        val idle = !hot && !muted

        shadow(canvas, cx, cy + dp(context, 2f), dp(context, 6f),
            if (idle) palette.flShadowNear else 0.2f)
        // The far layer's blur is box/2 - r - 3dp, 5dp at the default sizes; with its 3dp drop,
        // its lower fade ends at the bottom edge of the view.
        shadow(canvas, cx, cy + dp(context, 3f), box / 2f - r - dp(context, 3f),
            (if (idle) palette.flShadowFar else 0.24f) * 0.5f)

        // With ringAlpha 1, grace draws the ring at 0.3, breathing draws it between 0.3 and 1, and
        // otherwise it stays at 0.55; listening hides it.
        val ring = if (listening) 0f
                   else ringAlpha * (if (grace) 0.3f else if (breathing != null) breath else 0.55f)
        if (ring > 0f) {
            paint.reset(); paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(context, 2f)
            paint.color = if (ember || recording) palette.ember else palette.act
            paint.alpha = (255 * ring).toInt()
            canvas.drawCircle(cx, cy, r + dp(context, 3f), paint)
        }

        paint.reset(); paint.isAntiAlias = true
        paint.color = if (hot) palette.ember else if (muted) palette.raised else palette.flPlate
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.STROKE
        // Muted plates get a thin edge line on the plate rim; TEST adds a dashed circle 5dp
        // outside it.
        if (muted && !hot) {
            paint.strokeWidth = dp(context, 1.5f)
            paint.color = palette.edge
            canvas.drawCircle(cx, cy, r, paint)
            if (face == Face.TEST) {
                val dash = dp(context, 4f); val gap = dp(context, 3f)
                paint.pathEffect = DashPathEffect(floatArrayOf(dash, gap), 0f)
                canvas.drawCircle(cx, cy, r + dp(context, 5f), paint)
                paint.pathEffect = null
            }
        } else {
            paint.strokeWidth = dp(context, 2f)
            paint.color = if (hot) palette.onAct else palette.flMark
            canvas.drawCircle(cx, cy, r + dp(context, 1f), paint)
        }

        // Recording replaces the face in the centre; the badge and the count
        // chip are drawn on top of either.
        val since = recordingSince
        if (since != null) drawRecording(canvas, since, cx, cy)
        else {
            val prev = prevFace
            // At faceT 0.5, both faces draw at opacity 0.5 and scale 0.85; the old face shrinks
            // towards 0.7 as the new one grows to 1.
            if (prev != null && faceT < 1f) drawFace(canvas, prev, cx, cy, 1f - faceT, 0.7f + 0.3f * (1f - faceT))
            drawFace(canvas, face, cx, cy, faceT, 0.7f + 0.3f * faceT)
        }

        if (badgeT > 0f) {
            // The check badge at the upper right, on an act-coloured ring.
            val bx = cx + dp(context, 21f); val by = cy - dp(context, 21f)
            val rr = dp(context, 9f) * (0.6f + 0.4f * badgeT)
            paint.reset(); paint.isAntiAlias = true
            paint.color = palette.act; paint.alpha = (badgeT * 255).toInt()
            canvas.drawCircle(bx, by, rr + dp(context, 2f), paint)
            paint.color = palette.noteFill; paint.alpha = (255 * badgeT).toInt()
            canvas.drawCircle(bx, by, rr, paint)
            CaptureIcons.stroke(canvas, CaptureIcons.CHECK, bx, by,
                dp(context, 10f), palette.word, badgeT, iconPaint)
        }

        count?.let { lines ->
            val text = if (lines > 999) "999+" else lines.toString()
            paint.reset(); paint.isAntiAlias = true
            paint.textSize = dp(context, 10f)
            paint.typeface = CaptureType.face(context, 600)
            // The chip is 15dp tall and at least 15dp wide, otherwise the text width plus 9dp; it
            // is centred on the plate's bottom edge.
            val w = max(dp(context, 15f), dp(context, 9f) + paint.measureText(text))
            val top = cy + r - dp(context, 15f) / 2f
            paint.color = palette.flPlate
            // A plate-coloured round rectangle 1.5dp larger on every side outlines the ember chip
            // against what lies behind it.
            canvas.drawRoundRect(cx - w / 2 - dp(context, 1.5f), top - dp(context, 1.5f),
                cx + w / 2 + dp(context, 1.5f), top + dp(context, 15f) + dp(context, 1.5f),
                dp(context, 15f), dp(context, 15f), paint)
            paint.color = palette.ember
            canvas.drawRoundRect(cx - w / 2, top, cx + w / 2, top + dp(context, 15f),
                dp(context, 7.5f), dp(context, 7.5f), paint)
            paint.color = if (palette.aura) palette.onRec else palette.onEmber
            // Subtracting half of descent plus ascent places the baseline so the text is centred
            // on the chip's middle.
            canvas.drawText(text, cx - paint.measureText(text) / 2,
                top + dp(context, 15f) / 2 - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    /** A blinking dot above the elapsed clock. Tabular digits keep the
     * ticking clock from jittering. */
    private fun drawRecording(canvas: Canvas, since: Long, cx: Float, cy: Float) {
        // The 4dp dot's top sits 10.5dp above the centre, and the clock's vertical centre lies
        // 15.5dp below that.
        val top = cy - dp(context, 10.5f)
        val color = if (palette.aura) palette.onRec else palette.onEmber
        paint.reset(); paint.isAntiAlias = true
        paint.color = color; paint.alpha = (255 * blink).toInt()
        canvas.drawCircle(cx, top + dp(context, 4f), dp(context, 4f), paint)

        // The elapsed time is measured from the current wall clock at each draw.
        val text = MeetingClock.text(System.currentTimeMillis() - since)
        paint.alpha = 255
        // Clock text longer than five characters is drawn smaller so it fits the plate.
        paint.textSize = dp(context, if (text.length > 5) 9.5f else 11f)
        paint.typeface = CaptureType.face(context, 600)
        paint.fontFeatureSettings = "tnum"
        val w = paint.measureText(text)
        canvas.drawText(text, cx - w / 2, top + dp(context, 10f) + dp(context, 5.5f)
            - (paint.descent() + paint.ascent()) / 2, paint)
    }

    private fun drawFace(canvas: Canvas, f: Face, cx: Float, cy: Float, alpha: Float, scale: Float) {
        // A fully faded face is skipped, which also spares the canvas save.
        if (alpha <= 0f) return
        canvas.save()
        canvas.scale(scale, scale, cx, cy)
        when (f) {
            // Unless the palette asks for the glyph, the mark is drawn from its vector paths;
            // otherwise the ribbon icon is stroked.
            Face.MARK -> if (!palette.captureGlyph) {
                // The mark drawn from its vector paths (722.9 × 529.4 units),
                // scaled to 30dp wide.
                val w = dp(context, 30f)
                // The path is scaled to 30dp wide and centred, then raised 1.5dp above the plate
                // centre.
                val sc = w / 722.9f
                canvas.save()
                canvas.translate(cx - w / 2f, cy - 529.4f * sc / 2f - dp(context, 1.5f))
                canvas.scale(sc, sc)
                paint.reset(); paint.isAntiAlias = true
                paint.style = Paint.Style.FILL
                paint.color = palette.flMark; paint.alpha = (255 * alpha).toInt()
                canvas.drawPath(CaptureIcons.MARK_LINES, paint)
                paint.color = palette.dot; paint.alpha = (255 * alpha).toInt()
                canvas.drawPath(CaptureIcons.MARK_DOT, paint)
                canvas.restore()
            } else {
                CaptureIcons.stroke(canvas, CaptureIcons.RIBBON, cx, cy,
                    dp(context, 22f), palette.flMark, alpha, iconPaint)
            }
            Face.DONE -> CaptureIcons.stroke(canvas, CaptureIcons.CHECK, cx, cy,
                dp(context, 24f), palette.flMark, alpha, iconPaint)
            Face.MIC -> CaptureIcons.stroke(canvas, CaptureIcons.MIC, cx, cy,
                dp(context, 24f), if (palette.aura) palette.onRec else palette.onEmber,
                alpha, iconPaint)
            Face.PAUSE -> CaptureIcons.stroke(canvas, CaptureIcons.PAUSE, cx, cy,
                dp(context, 22f), palette.muted, alpha, iconPaint)
            Face.TEST -> CaptureIcons.stroke(canvas, CaptureIcons.SEARCH, cx, cy,
                dp(context, 22f), palette.text, alpha, iconPaint)
        }
        // Undoes the cross-fade scale so later drawing is not scaled.
        canvas.restore()
    }

    companion object {
        const val PLATE_DP = 56f
        const val BOX_DP = 72f
    }
}
