package com.dorridor.iam.device

/**
 * Which foregrounded apps are a meeting, and what they are called.
 *
 * Meet's package is Tachyon, so the package, not the app's name, is what answers.
 */
object MeetingApps {

    /**
     * Insertion-ordered, so PACKAGES iterates in this order.
     */
    private val PLATFORMS = linkedMapOf(
        "com.google.android.apps.tachyon" to "meet",
        "com.microsoft.teams" to "teams",
        "us.zoom.videomeetings" to "zoom",
    )

    val PACKAGES: Set<String> get() = PLATFORMS.keys

    /** The platform key for this package, or null. */
    fun platform(pkg: String?): String? = pkg?.let { PLATFORMS[it] }

    /**
     * Takes a platform key from platform(), not a package name.
     */
    fun name(platform: String): String = when (platform) {
        "meet" -> "Meet"
        "teams" -> "Teams"
        "zoom" -> "Zoom"
        else -> "the call"
    }
}
