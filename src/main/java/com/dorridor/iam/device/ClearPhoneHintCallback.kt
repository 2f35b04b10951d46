package com.dorridor.iam.device

/** Clears the pending phone-hint promise and resolves it with null. */
internal class ClearPhoneHintCallback(private val module: IamNativeModule) : () -> Unit {
    override fun invoke() {
        val pending = module.phoneHintPromise
        // The field is cleared before resolving, so a re-entrant request sees nothing pending.
        module.phoneHintPromise = null
        pending?.resolve(null)
    }
}
