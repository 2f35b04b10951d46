/*
 * Builds the view trees for two meeting cards: a tray showing capture status, the mark buttons, a
 * pause toggle and a stop footer, and a card shown when captions are off. Each builder assembles a
 * vertical body of nested LinearLayouts and passes it to CaptureCards.frame for the outer frame.
 * Colors come from the CapturePalette, and every action is a lambda supplied by the caller. Icons
 * are path strings parsed lazily on first use, then drawn by CaptureIcons.stroke through two small
 * views: Icon at a fixed dp size, and FillIcon sized by its layout. Session state such as paused
 * is read from `s` once, at build time.
 */
package com.dorridor.iam.device

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.PathParser

/**
 * The meeting cards, built on the frame CaptureCards draws. Pure view builders.
 */
object MeetingCards {

    /** Stroke icons used by the cards. */
    private val HIGHLIGHT by lazy { PathParser.createPathFromPathData("M14.5 4.5l5 5-7.5 7.5H7v-5zM11.5 7.5l5 5M4 20.5h9") }
    private val DECISION by lazy { PathParser.createPathFromPathData("M6 21V4M6 4.5h11.5l-2.8 4 2.8 4H6") }
    private val TASK by lazy { PathParser.createPathFromPathData("M7.5 4h9A3.5 3.5 0 0 1 20 7.5v9a3.5 3.5 0 0 1-3.5 3.5h-9A3.5 3.5 0 0 1 4 16.5v-9A3.5 3.5 0 0 1 7.5 4zM8.5 12.3l2.4 2.4 4.6-5") }
    private val PLAY by lazy { PathParser.createPathFromPathData("M8 5.8v12.4l10.2-6.2z") }
    private val LAPTOP by lazy { PathParser.createPathFromPathData("M5.5 6.5h13v8.5h-13zM3.5 18h17") }
    private val ALERT by lazy { PathParser.createPathFromPathData("M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0zM12 7.5V13M12 16.3v.2") }

    /**
     * Any kind other than "highlight" or "decision" falls through to TASK, so an unknown kind
     * still gets an icon. The Path returned is the single cached lazy instance shared by every
     * view that uses it.
     */
    fun markIcon(kind: String): Path = when (kind) {
        "highlight" -> HIGHLIGHT
        "decision" -> DECISION
        else -> TASK
    }

    /**
     * Builds a label. The textSize setter takes sp, and the 1.2 multiplier opens up the line
     * spacing. When `medium` is true the family switches to "sans-serif-medium"; the style stays
     * NORMAL in both cases.
     */
    private fun text(context: Context, s: String, sizeSp: Float, color: Int, medium: Boolean = false) =
        TextView(context).apply {
            text = s
            setTextColor(color)
            textSize = sizeSp
            typeface = Typeface.create(
                if (medium) "sans-serif-medium" else "sans-serif",
                Typeface.NORMAL,
            )
            setLineSpacing(0f, 1.2f)
        }

    /**
     * A decorative oval that accessibility services skip, because the text beside it carries the
     * same state. It has no intrinsic size, so the caller's layout params set it; the tray uses
     * 8dp.
     */
    private fun dot(context: Context, color: Int) = View(context).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** A labeled option button: toggle options carry a pressed state. */
    private fun option(
        context: Context, p: CapturePalette, icon: Path, label: String,
        pressed: Boolean?, run: () -> Unit,
    ): View {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // 48dp minimum height keeps the whole row a full-size touch target, even though the
            // icon is 18dp.
            minimumHeight = dpi(context, 48f)
            setPadding(dpi(context, 12f), 0, dpi(context, 8f), 0)
            background = GradientDrawable().apply {
                cornerRadius = dp(context, 12f)
                setColor(p.raised)
                // The hairline border is drawn only when the palette is not aura; otherwise the
                // raised fill alone marks the button.
                if (!p.aura) {
                    setStroke(dpi(context, 1f), p.hairline)
                }
            }
            isClickable = true
            isFocusable = true
            contentDescription = label
            // A null `pressed` means a plain action with no state. Non-null adds an "On"/"Off"
            // state description, but only on API 30 (R) and later, where stateDescription exists;
            // older devices hear just the label.
            pressed?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    stateDescription = if (it) "On" else "Off"
                }
            }
            setOnClickListener { run() }
        }
        root.addView(Icon(context, icon, p.text, 18f))
        root.addView(text(context, label, 14f, p.text, medium = true).apply {
            setPadding(dpi(context, 8f), 0, 0, 0)
        })
        return root
    }

    /** The tray: status, the mark grid, the footer. */
    fun tray(
        context: Context, p: CapturePalette, s: MeetingSession, widthPx: Int,
        onMark: (String) -> Unit, onPause: () -> Unit, onStop: () -> Unit, onClose: () -> Unit,
    ): CaptureCards.HoldFrame {
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpi(context, 14f), dpi(context, 8f), dpi(context, 8f), dpi(context, 8f))
        }

        // Status head: state dot, title and subtitle, and a 48dp close button.
        val head = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The dot is muted while paused and uses the recording color otherwise.
        head.addView(dot(context, if (s.paused) p.muted else p.rec), LinearLayout.LayoutParams(
            dpi(context, 8f), dpi(context, 8f),
        ).apply { rightMargin = dpi(context, 8f) })
        // Width 0 with weight 1 lets this column take all the space left between the dot and the
        // close button. The polite live region lets accessibility services announce changes to the
        // status text.
        head.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(context, if (s.paused) "Paused" else "Capturing captions", 15f, p.text, medium = true))
                addView(text(context, if (s.paused) MeetingWords.trayPausedSub(s.lines) else MeetingWords.traySub(s.lines, s.platform), 13f, p.muted))
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        // A 48dp square frame receives the tap, while its FillIcon is drawn at 20dp in the center.
        head.addView(
            FrameLayout(context).apply {
                isClickable = true
                isFocusable = true
                contentDescription = "Close the options"
                setOnClickListener { onClose() }
                addView(
                    FillIcon(context, CaptureIcons.CLOSE, p.muted),
                    FrameLayout.LayoutParams(dpi(context, 20f), dpi(context, 20f), Gravity.CENTER),
                )
            }, LinearLayout.LayoutParams(dpi(context, 48f), dpi(context, 48f)),
        )
        body.addView(head)

        // The mark buttons mark the line just said.
        body.addView(text(context, "Mark the line just said", 13f, p.muted).apply {
            setPadding(0, dpi(context, 4f), 0, dpi(context, 6f))
        })
        // The mark buttons plus the pause toggle, in a two-by-two grid.
        val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The grid below reads exactly cells[0] through cells[3]. KINDS therefore needs at least
        // three entries: with three, the pause toggle lands bottom right, and any cells past index
        // 3 are never added.
        val cells = MeetingMarks.KINDS.map { kind ->
            option(context, p, markIcon(kind), MeetingMarks.name(kind), pressed = null) { onMark(kind) }
        } + listOf(
            option(context, p, if (s.paused) PLAY else CaptureIcons.PAUSE, if (s.paused) "Resume" else "Pause", pressed = s.paused, onPause),
        )
        // Row i, column j maps to cells[i * 2 + j]; for example, the bottom-left cell is cells[2].
        // Only the first column gets a right margin and only the first row a bottom margin, which
        // leaves an 8dp gutter between cells.
        for (i in 0 until 2) {
            grid.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    for (j in 0 until 2) {
                        addView(cells[i * 2 + j], LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            if (j == 0) rightMargin = dpi(context, 8f)
                        })
                    }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    if (i == 0) bottomMargin = dpi(context, 8f)
                },
            )
        }
        body.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            rightMargin = dpi(context, 6f)
        })

        // Footer: where the transcript lives, and the stop button.
        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        footer.addView(Icon(context, LAPTOP, p.muted, 16f))
        footer.addView(text(context, "The transcript is on your computer.", 13f, p.muted).apply {
            setPadding(dpi(context, 6f), 0, dpi(context, 4f), 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The Stop action is passed with its flag false, unlike "Turn on captions" in the loud
        // card, which passes true.
        footer.addView(CaptureCards.button(context, p, CaptureCards.Action("Stop", false, onStop)))
        body.addView(footer, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dpi(context, 4f) })

        // The frame is sized by the caller's `widthPx`; the body itself sets no width.
        return CaptureCards.frame(context, p, body, widthPx)
    }

    /** A stroked icon that fills whatever size its layout gives it. */
    private class FillIcon(context: Context, private val path: Path, private val color: Int) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
        /**
         * The path is centered at half the width and half the height, but only `width` is passed
         * as the size. A non-square layout box therefore scales by width alone.
         */
        override fun onDraw(canvas: Canvas) = CaptureIcons.stroke(canvas, path, width / 2f, height / 2f, width.toFloat(), color, 1f, paint)
    }

    /** The card shown when captions are off: why, and a choice to turn them on or skip. */
    fun loud(
        context: Context, p: CapturePalette, platform: String, widthPx: Int,
        onTurnOn: () -> Unit, onSkip: () -> Unit,
    ): CaptureCards.HoldFrame {
        // The same explanation text is shown on screen and reused in the body's content
        // description below.
        val detail = MeetingWords.loudWhy(platform)
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpi(context, 14f), dpi(context, 12f), dpi(context, 8f), dpi(context, 6f))
        }
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(Icon(context, ALERT, p.rec, 22f))
        row.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpi(context, 10f), 0, dpi(context, 6f), 0)
                addView(text(context, "Captions are off", 15f, p.text, medium = true))
                addView(text(context, detail, 14f, p.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        body.addView(row)
        body.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Gravity END right-aligns both buttons. "Not this meeting" is added first, so
                // "Turn on captions" sits at the far end.
                gravity = Gravity.END
                addView(CaptureCards.button(context, p, CaptureCards.Action("Not this meeting", false, onSkip)))
                addView(CaptureCards.button(context, p, CaptureCards.Action("Turn on captions", true, onTurnOn)))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dpi(context, 4f) },
        )
        // Setting a description on the whole body gives a single spoken summary. The assertive
        // live region asks accessibility services to announce it immediately.
        body.contentDescription = "Captions are off. $detail"
        body.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        return CaptureCards.frame(context, p, body, widthPx)
    }

    /** A stroked Path drawn at a fixed dp size. */
    class Icon(context: Context, private val path: Path, private val color: Int, sizeDp: Float) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Converted to pixels once, at construction, so later density changes are not picked up by
         * this instance.
         */
        private val size = dpi(context, sizeDp)
        init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
        /**
         * The measure specs are ignored: the view always reports a size-by-size square, whatever
         * space the parent offers.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(size, size)
        override fun onDraw(canvas: Canvas) = CaptureIcons.stroke(canvas, path, size / 2f, size / 2f, size.toFloat(), color, 1f, paint)
    }
}
