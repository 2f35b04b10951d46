package com.dorridor.iam.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

// ---- settings and capture actions ------------------------------------------

/** Apps whose links are first opened inside the app itself. */
private val OPENS_IN_ITS_APP = setOf("com.instagram.android", "com.spotify.music", "com.google.android.apps.youtube.music")

/**
 * Opens the system settings page for a permission: "overlay", "media"
 * (notification listener) or "screen" (accessibility). False if unknown or nothing opened.
 */
fun openSettings(context: Context, which: String): Boolean {
    val intent = when (which) {
        "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
        "media" -> if (Build.VERSION.SDK_INT >= 30)
            // From API 30 this opens this app's own listener page, naming the component from
            // MediaReader.
            Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", MediaReader.component(context).flattenToString())
        else Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        "screen" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        else -> return false
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try { context.startActivity(intent); true } catch (_: Exception) {
        // Only "media" retries, with the general listener list; others return false.
        if (which == "media") try {
            context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (_: Exception) { false } else false
    }
}

/** Detaches from a followed capture and stores the follow's snapshot. */
fun unattachShared(context: Context, a: Follow.Attached) {
    a.follow.unattach(a)
    CaptureStore.put(context, a.follow.snapshot(), true)
}

/**
 * Opens a captured item: its http(s) link, inside its own app first for some
 * apps, then with the default handler; otherwise launches the app.
 * True means something opened.
 */
fun openCapturedItem(context: Context, url: String?, app: String): Boolean {
    // Only http(s) links are opened; any other url falls through to launching the app.
    if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
        // A failure here, such as the app missing, falls through to the default handler.
        if (app in OPENS_IN_ITS_APP) try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return true
        } catch (_: Exception) {}
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (_: Exception) {}
    }
    if (app.isEmpty()) return false
    // False when the app has no launcher entry.
    val launch = context.packageManager.getLaunchIntentForPackage(app) ?: return false
    return try { context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true } catch (_: Exception) { false }
}
