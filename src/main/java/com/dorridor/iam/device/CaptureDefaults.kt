package com.dorridor.iam.device

/** Default values for capture settings. */
object CaptureDefaults {
    /**
     * All four defaults are on.
     */
    const val PAUSED_WITH_TRACKING = true
    const val MAIL_SUBJECTS = true
    const val FACE_IS_MARK = true
    const val SHARE_SAVES_AT_ONCE = true
}
