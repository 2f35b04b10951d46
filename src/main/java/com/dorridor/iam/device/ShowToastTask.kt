/*
 * Runnable that shows a long toast through the module's context; any exception raised while
 * building or showing it is dropped.
 */
package com.dorridor.iam.device

import android.widget.Toast

/** Runnable that shows one long toast. */
internal class ShowToastTask(
    private val module: IamNativeModule,
    private val text: String,
) : Runnable {
    override fun run() {
        try {
            Toast.makeText(module.context, text, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
        }
    }
}
