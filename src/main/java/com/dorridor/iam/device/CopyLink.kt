package com.dorridor.iam.device

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

/**
 * Reads a copied link. Android lets only the app in focus read the clipboard, so [ask] shows the
 * nearly invisible [CopyLinkActivity], which answers once it has focus.
 */
internal object CopyLink {
    /** The activity asking now, if any. */
    var showing: WeakReference<CopyLinkActivity>? = null

    private var waiting: ((String?) -> Unit)? = null

    /** Shows the activity; [done] gets the copied link, or null. A newer ask replaces an older. */
    fun ask(context: Context, done: (String?) -> Unit) {
        // An activity still showing answers its own caller (with null) as it closes.
        showing?.get()?.close()
        answered(null)
        waiting = done
        try {
            context.startActivity(
                Intent(context, CopyLinkActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
            )
        } catch (_: Exception) {
            answered(null)
        }
    }

    /** The activity's answer; goes to the waiting caller once. */
    fun answered(url: String?) {
        val done = waiting ?: return
        waiting = null
        done(url)
    }

    /** The first http(s) link in the primary clip, or null. */
    fun clip(context: Context): String? {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = try { cm.primaryClip } catch (_: Exception) { null } ?: return null
        for (i in 0 until clip.itemCount) {
            val text = clip.getItemAt(i).coerceToText(context)?.toString() ?: continue
            CaptureShare.link(text)?.let { return it }
        }
        return null
    }
}
