package com.dorridor.iam.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/** Receives the phone-state broadcast for [CallWatch]. */
class CallWatchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        CallWatch.state(context, intent.getStringExtra(TelephonyManager.EXTRA_STATE), System.currentTimeMillis())
    }
}
