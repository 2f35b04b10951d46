package com.dorridor.iam.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Turns an IAM Connect button into an answer.
 *
 * A button does exactly one thing, which is write the decision down with a
 * timestamp, and leave the rest to the handed-off task. Nothing goes to the
 * network here.
 */
class ConnectActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns before anything is written.
        val action = when (intent.action) {
            "com.dorridor.iam.connect.ACCEPT" -> "accept"
            "com.dorridor.iam.connect.IGNORE" -> "ignore"
            else -> return
        }
        // A missing or blank linkId drops the press, so no answer is stored.
        val linkId = intent.getStringExtra("linkId")
            ?.takeIf { it.isNotBlank() } ?: return
        // The answer is written first, so the handed-off task finds it when it runs.
        ConnectNotice.ANSWERS.add(
            context,
            JSONObject()
                .put("action", action)
                .put("linkId", linkId)
                .put("at", System.currentTimeMillis()),
        )
        /* Mark the link as being worked on once the answer is stored. */
        ConnectNotice.working(context, linkId)
        /* The stored answer is handled outside the receiver. */
        NowTaskService.handOff(context, "IamConnectAnswer", ConnectNotice.listener)
    }
}
