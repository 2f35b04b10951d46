package com.dorridor.iam.device

/**
 * Listens for a keyword and calls `onHeard` when it is heard.
 */
interface KeywordEngine {
    fun start(onHeard: () -> Unit)
    /**
     * Ends the listening that start began.
     */
    fun stop()
}
