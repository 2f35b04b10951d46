package com.dorridor.iam.device

import expo.modules.kotlin.Promise

/** Callback that resolves the given promise with the received result. */
internal class ResolvePromiseCallback(private val promise: Promise) : (String) -> Unit {
    /**
     * The result string is passed through unchanged as the promise value.
     */
    override fun invoke(result: String) = promise.resolve(result)
}
