package com.dorridor.iam.device

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * The notification listener. Its grant lets [MediaReader] read media sessions; every posted
 * notification is offered to the spends and to the chat actions.
 */
class CaptureMediaListener : NotificationListenerService() {

    override fun onListenerConnected() {
        SpendStore.listener = this
        // Bound by the system while neither spends nor chat actions want it: let go again.
        if (!SpendStore.on(this) && !ChatActions.wanted(this)) {
            try { requestUnbind() } catch (_: Exception) {}
        }
    }

    override fun onListenerDisconnected() {
        if (SpendStore.listener === this) SpendStore.listener = null
        ChatActions.clear()
        // From Android 14 the listener is not bound again by itself.
        if (SpendStore.autobindOff && (SpendStore.on(this) || ChatActions.wanted(this))) SpendStore.rebind(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        SpendStore.consider(applicationContext, sbn)
        if (ChatActions.wanted(this)) ChatActions.consider(sbn)
    }
}
