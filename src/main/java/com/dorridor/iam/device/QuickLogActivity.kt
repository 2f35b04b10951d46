package com.dorridor.iam.device

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

class QuickLogActivity : ReactActivity() {
    
    override fun getMainComponentName(): String = COMPONENT

    /**
     * Passes how the recorder was opened — "tile" or "widget" — to the JS root.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {
            override fun getLaunchOptions(): Bundle =
                Bundle().apply { putString("source", sourceOf(this@QuickLogActivity.intent)) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is dropped, so the sheet always starts fresh from the JS root and restores
        // no old views.
        super.onCreate(null)
        // The newest sheet replaces any earlier one as the live sheet.
        current = WeakReference(this)
        setFinishOnTouchOutside(false)
        // No system transition on open or close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        }
    }

    override fun onDestroy() {
        // Clears the reference only if it still points here, so a newer sheet opened before this
        // one is destroyed stays live.
        if (current?.get() === this) current = null
        // Redraw the widgets so they show the state the sheet left behind.
        IamWidget.redrawAll(this)
        super.onDestroy()
    }

    /**
     * JS reports the sheet's committed height in dp and the window snaps
     * there, pinned to the bottom of the screen.
     */
    fun noteMode(heightDp: Double) {
        runOnUiThread {
            // A sheet already closing is not resized.
            if (isFinishing) return@runOnUiThread
            val density = resources.displayMetrics.density
            // For example, 320 dp at density 2.75 gives 880 px. A zero or negative height becomes
            // 1 px.
            val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
            // Touches outside still reach what is behind, and the window
            // takes no focus.
            window.addFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            )
        }
    }

    fun close() {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            // Removing the task as well keeps the sheet out of recents.
            finishAndRemoveTask()
            // From API 34 the close transition was already turned off in onCreate.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                @Suppress("DEPRECATION")
                overridePendingTransition(0, 0)
            }
        }
    }

    companion object {
        /**
         * The JS component name. The source of the launch rides an intent
         * extra: the shade tile or the home widget.
         */
        const val COMPONENT = "IamQuickLog"
        private const val EXTRA_SOURCE = "com.dorridor.iam.quicklog.SOURCE"
        const val SOURCE_TILE = "tile"
        const val SOURCE_WIDGET = "widget"

        /** The one live log sheet, if there is one. */
        @Volatile
        private var current: WeakReference<QuickLogActivity>? = null

        /**
         * A sheet that is finishing or destroyed counts as not shown.
         */
        fun shown(): QuickLogActivity? =
            current?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

        fun intent(context: Context, source: String): Intent =
            Intent(context, QuickLogActivity::class.java)
                .putExtra(EXTRA_SOURCE, source)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_NO_ANIMATION,
                )

        /** Anything unrecognised is the tile. */
        fun sourceOf(intent: Intent?): String =
            intent?.getStringExtra(EXTRA_SOURCE)?.takeIf { it == SOURCE_WIDGET } ?: SOURCE_TILE
    }
}
