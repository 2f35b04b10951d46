package com.dorridor.iam.device

import android.os.Build
import android.view.WindowManager

/** Window type for overlays: the application overlay from O on, the phone type before. */
fun overlayType(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    /**
     * From O on, overlay windows must use this type.
     */
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
else
    @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
