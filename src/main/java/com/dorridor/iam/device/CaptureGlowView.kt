/*
 * Draws an animated glow around the view's rounded outline. Each frame, onDraw clips a rotating
 * sweep gradient to a wedge and strokes four widening rounded rectangles through band(). sweep()
 * animates the reveal angle and then fades out through off(false), while listen() shows the full
 * edge and lets level() drive its brightness until off() or a timeout. All drawing state lives in
 * the fields that onDraw reads. Each call to sweep(), listen() or off() bumps the turn counter, so
 * delayed callbacks and fade ends from an earlier call do nothing.
 */
package com.dorridor.iam.device

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.max

/**
 * Glowing edge around the capture window, drawn as stacked rounded-rect
 * strokes under a rotating SweepGradient. Two moments:
 *   sweep()  — the edge is revealed around the contour, then fades out.
 *   listen() — the edge stays up while its brightness follows the input level.
 * Reduced motion → static bands, no spin, immediate hides.
 */
class CaptureGlowView(context: Context) : View(context) {

    private val reduced get() = CaptureMotion.reduced(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shaderMatrix = Matrix()
    private val rect = RectF()
    private val wedge = Path()

    private var cornerPx = 0f
    fun setCorner(px: Float) { cornerPx = px }

    private var mode = Mode.NONE
    private var level = 0.15f
    private var sweep = 0f
    private var spinDeg = 0f
    private var shown = 0f
    private var anim: ValueAnimator? = null
    private var spin: ValueAnimator? = null
    /**
     * Request token: every delayed or end callback captures its value and only acts if no later
     * call has bumped it.
     */
    internal var turn = 0

    /** Reveal the edge once, then auto-dissolve. */
    fun sweep() {
        val t = ++turn
        // Only the reveal or fade stops; a running spin goes on, so startSpin keeps its angle.
        anim?.cancel(); anim = null
        mode = Mode.SWEEP
        visibility = VISIBLE
        if (reduced) {
            // With reduced motion the full band appears at once at 160/350, about 0.46 strength,
            // and hides without a fade after one second.
            sweep = 420f; shown = 160f / 350f; invalidate()
            postDelayed({ if (t == turn) off(true) }, 1000L)
            return
        }
        startSpin()
        shown = 340f / 350f
        // The animation runs to 420 rather than 360 so the 60° fading tail that trails the solid
        // wedge passes the top before onDraw switches to the full band.
        anim = ValueAnimator.ofFloat(0f, 420f).apply {
            duration = 600L
            interpolator = DecelerateInterpolator(2.2f)
            addUpdateListener { sweep = it.animatedValue as Float; invalidate() }
            start()
        }
        // Starts the fade when the 600 ms reveal ends, unless a later call has bumped turn.
        postDelayed({ if (t == turn) off(false) }, 600L)
    }

    /** Keeps the edge up until [off], or until [LISTEN_BY_MS] has passed. */
    fun listen() {
        val t = ++turn
        anim?.cancel(); anim = null
        mode = Mode.LISTEN
        visibility = VISIBLE
        sweep = 420f; level = 0.15f
        // At level 0.15 the brightness is (0.15·0.4+0.3)/0.7 ≈ 0.51. The mapping keeps shown
        // between about 0.43 at level 0 and 1 at level 1.
        shown = if (reduced) 160f / 350f else (level * 0.4f + 0.3f) / 0.7f
        if (!reduced) startSpin()
        invalidate()
        // The listen timeout hides at once, with no fade.
        postDelayed({ if (t == turn) off(true) }, LISTEN_BY_MS)
    }

    /** Amplitude-reactive bloom (0..1). */
    fun level(v: Float) {
        if (mode != Mode.LISTEN || reduced) return
        // Each call moves level a fifth of the way toward the clamped input. For example, 0.15
        // with v = 1 becomes 0.32, giving shown ≈ 0.61.
        level += (v.coerceIn(0f, 1f) - level) * 0.2f
        shown = (level * 0.4f + 0.3f) / 0.7f; invalidate()
    }

    /**
     * Fades from the current brightness to zero over FADE_MS, or hides at once when now is set or
     * motion is reduced.
     */
    fun off(now: Boolean) {
        val t = ++turn
        // Cancelling a running fade fires its onAnimationEnd, but turn was already bumped, so that
        // old listener does not hide.
        anim?.cancel()
        if (now || reduced) { hide(); return }
        val from = shown
        anim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = FADE_MS
            addUpdateListener { shown = from * (it.animatedValue as Float); invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) { if (t == turn) hide() }
            })
            start()
        }
        // Fallback hide after HIDE_BY_MS. Like the end listener, it only acts if no later call has
        // happened.
        postDelayed({ if (t == turn) hide() }, HIDE_BY_MS)
    }

    /**
     * Also stops the spin, so the next reveal restarts the rotation from 0°. INVISIBLE keeps the
     * view's layout space.
     */
    internal fun hide() { stopAnims(); mode = Mode.NONE; shown = 0f; visibility = INVISIBLE }

    private fun startSpin() {
        // Only one spin runs at a time, so repeated sweep() or listen() calls keep the current
        // rotation angle.
        if (spin != null) return
        spin = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 5000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { spinDeg = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun stopAnims() { anim?.cancel(); anim = null; spin?.cancel(); spin = null }

    override fun onDetachedFromWindow() { stopAnims(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn while hidden or fully faded.
        if (mode == Mode.NONE || shown <= 0f) return
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f
        // The gradient is rebuilt each frame around the view's current centre and turned by
        // spinDeg, one turn per 5 seconds.
        val shader = SweepGradient(cx, cy, CapturePalette.GLOW, null)
        shaderMatrix.setRotate(spinDeg - 90f, cx, cy)  // -90: start angle at top
        shader.setLocalMatrix(shaderMatrix)

        canvas.save()
        val s = sweep
        if (s < 420f) {
            // Revealed wedge, followed by four fading segments at its leading edge.
            val receding = (s.coerceAtMost(420f) - 60f)
            clipWedge(canvas, cx, cy, w, h, 0f, receding.coerceIn(0f, 360f))
            band(canvas, shader, w, h, 1f)
            canvas.restore()

            val segLen = 15f
            for (seg in 0 until 4) {
                val segStart = seg * segLen + receding
                val segEnd = segStart + segLen
                if (segEnd > 0f && segStart < 360f) {
                    canvas.save()
                    clipWedge(canvas, cx, cy, w, h, segStart.coerceAtLeast(0f), segEnd.coerceAtMost(360f))
                    // Multipliers fall from 0.78 to 0.56, 0.34 and 0.12 toward the leading edge.
                    val mult = 1f - (seg + 1) * 0.22f
                    band(canvas, shader, w, h, mult)
                    canvas.restore()
                }
            }
        } else {
            band(canvas, shader, w, h, 1f)
            canvas.restore()
        }
    }

    private fun clipWedge(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        from: Float,
        to: Float,
    ) {
        wedge.reset()
        // An empty or reversed range clips everything, so band() draws nothing.
        if (to <= from) {
            canvas.clipRect(0f, 0f, 0f, 0f)
            return
        }
        // A radius twice the larger side makes the wedge cover every corner. Angles run clockwise
        // from the top, matching the -90° shader rotation.
        val r = max(w, h) * 2f
        rect.set(cx - r, cy - r, cx + r, cy + r)
        wedge.moveTo(cx, cy)
        wedge.arcTo(rect, -90f + from, to - from)
        wedge.close()
        canvas.clipPath(wedge)
    }

    /** Four stacked rounded-rect strokes of widening width and falling alpha. */
    private fun band(canvas: Canvas, shader: Shader, w: Float, h: Float, mult: Float) {
        val strokeDp = floatArrayOf(6f, 12f, 18f, 24f)
        val amp = floatArrayOf(0.9f, 0.45f, 0.2f, 0.08f)
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.shader = shader
        for (i in strokeDp.indices) {
            // Doubled because the stroke is centred on the view's outline, so only its inner half
            // lies inside the view.
            paint.strokeWidth = dp(context, strokeDp[i]) * 2f
            // With shown = 340/350 ≈ 0.97, the innermost stroke in the solid wedge gets alpha
            // 255·0.97·0.9 ≈ 222.
            paint.alpha = (255 * (shown * amp[i] * mult).coerceIn(0f, 1f)).toInt()
            rect.set(0f, 0f, w, h)
            canvas.drawRoundRect(rect, cornerPx, cornerPx, paint)
        }
    }

    private enum class Mode { NONE, SWEEP, LISTEN }

    companion object {
        const val WINDOW_ALPHA = 0.7f
        const val LISTEN_BY_MS = 75_000L
        const val FADE_MS = 440L
        const val HIDE_BY_MS = 1_500L
    }
}
