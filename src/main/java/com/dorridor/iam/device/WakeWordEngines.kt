package com.dorridor.iam.device

import android.content.Context

/**
 * Which listener is compiled into this build.
 */
object WakeWordEngines {

    /**
     * Availability means an engine can be created; here it is always false.
     */
    fun available(context: Context): Boolean = create(context) != null

    /**
     * The engine compiled into this build, or null when there is none — which is
     * not an error: the feature says so and stays off. This build has none.
     */
    fun create(context: Context): KeywordEngine? = null
}
