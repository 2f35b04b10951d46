package com.dorridor.iam.glance

import android.app.Activity
import android.content.Context

/**
 * Glasses capability slot. The core app only talks to THIS; the real
 * implementation is loaded by class name and is absent from builds that
 * don't ship it.
 *
 * Two modes live behind this one boundary:
 *   • show    → a rendered card on the glasses
 *   • capture → a one-tap voice note from the glasses
 */
interface GlassesBridge {
    /** What the glasses report they can do. */
    fun status(): String
    /**
     * Render [cardJson] on the glasses, resolving [done] true on success.
     * [onAction] fires with the action the wearer picks on the card.
     */
    fun show(cardJson: String, onAction: (String) -> Unit, done: (Boolean) -> Unit)
    /**
     * One-tap glasses voice note; hands the resulting audio file path to
     * [done] (null on failure).
     */
    fun capture(activity: Activity, done: (audioPath: String?) -> Unit)
    /** Open the session with the glasses. */
    fun connect(activity: Activity)
    /** Tear the session down. */
    fun close()

    companion object {
        const val IMPL = "com.dorridor.iam.glasses.MetaGlasses"
        @Volatile
        private var loaded: GlassesBridge? = null

        /** null when the implementation class isn't in the build. */
        fun load(context: Context): GlassesBridge? {
            loaded?.let { return it }
            val b = try {
                // The implementation needs a public constructor taking a Context. It is handed the
                // application context, so it never holds an Activity.
                Class.forName(IMPL).getConstructor(Context::class.java)
                    .newInstance(context.applicationContext) as GlassesBridge
            } catch (_: Throwable) {
                null
            }
            // A null result is not cached, so each later load repeats the lookup.
            loaded = b
            return b
        }
    }
}
