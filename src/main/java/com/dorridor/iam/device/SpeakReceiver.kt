package com.dorridor.iam.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Carries [SpeakNotice]'s broadcasts: Undo, the receipt returning to rest, and restoring the
 * line after a reboot or an update.
 *
 * Thin on purpose: it only unpacks the intent and hands it over.
 */
class SpeakReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action does nothing.
        when (intent.action) {
            // Undo was tapped; a missing or blank ref is ignored.
            SpeakNotice.ACTION_UNDO -> {
                val ref = intent.getStringExtra(SpeakNotice.EXTRA_REF)
                if (!ref.isNullOrBlank()) SpeakNotice.undone(context, ref)
            }

            // The receipt's time is up, or the line has to outlive a reboot or an update.
            SpeakNotice.ACTION_REST,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> SpeakNotice.restore(context)
        }
    }
}
