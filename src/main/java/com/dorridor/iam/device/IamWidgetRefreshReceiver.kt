package com.dorridor.iam.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The widgets' own broadcasts: a note aged out, the light turned (or the day ended), and
 * Throw on a note, which discards the recording it names.
 */
class IamWidgetRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            IamWidget.ACTION_NOTE_OVER -> IamWidget.redrawAll(context)
            WidgetLook.ACTION_LIGHT -> IamWidget.redrawAll(context, day = true)
            IamWidget.ACTION_THROW -> {
                val ref = intent.getStringExtra(IamWidget.EXTRA_REF) ?: return
                WidgetVoiceService.discard(context, ref, deleteFile = true)
                IamWidget.showNote(context, context.getString(R.string.iam_widget_thrown),
                    context.getString(R.string.iam_widget_thrown_hint))
            }
        }
    }
}
