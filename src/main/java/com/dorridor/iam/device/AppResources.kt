package com.dorridor.iam.device

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * The app's own notification icon and colour. The device code cannot see the app's R, so they are
 * looked up by name: drawable/notification_icon and color/notification_icon_color.
 */
object AppResources {
    fun notificationIcon(context: Context): Int =
        context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
            .takeIf { it != 0 } ?: context.applicationInfo.icon

    /** The colour, or null when the app provides none. */
    fun notificationColor(context: Context): Int? =
        context.resources.getIdentifier("notification_icon_color", "color", context.packageName)
            .takeIf { it != 0 }?.let { ContextCompat.getColor(context, it) }
}
