package com.dorridor.iam.device

import android.app.ActivityOptions
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.json.JSONObject

/** The open WhatsApp chats, held by name so a chat can be opened again through its
 *  notification's own content intent.
 *
 *  Every name maps to every open chat that carries it, not just the newest one: two chats
 *  can share a name and still be different conversations. [forName] reports all of them,
 *  and [send] opens exactly the one named by its key. */
object ChatActions {

    private const val MAX = 64

    /* WhatsApp proper and WhatsApp Business. */
    val APPS = setOf("com.whatsapp", "com.whatsapp.w4b")

    /* The live content intent for every open chat, in the order they were last heard from.
     * Nothing here is ever written down. */
    private class Entry(
        val key: String,              // the id handed out by forName and taken by send
        val chat: Int,                // the chat's own number, for eviction
        val title: String,
        val app: String,
        val at: Long,
        val action: PendingIntent
    )

    /**
     * Keyed by the chat's hash and kept in insertion order. Removing before each put moves a chat
     * to the back, so the first key is always the chat heard from longest ago.
     */
    private val entries = LinkedHashMap<Int, Entry>()
    private var next = 0L

    fun wanted(c: Context): Boolean = CaptureStore.on(c) && CaptureScreenService.enabled(c)

    /* Asks SpendStore to rebind its listener when chats are wanted and access is granted. */
    fun bind(c: Context) {
        if (wanted(c) && MediaReader.granted(c)) {
            SpendStore.rebind(c)
        }
    }

    /* Forgets every chat, and asks the listener to unbind unless SpendStore still needs it. */
    fun release(c: Context) {
        clear()
        if (!SpendStore.on(c)) {
            // The listener may be absent, and any failure to unbind is ignored, since the chats
            // are already cleared.
            try {
                SpendStore.listener?.requestUnbind()
            } catch (e: Exception) {
            }
        }
    }

    /* The chat's name: the conversation title when there is one, else the title, with
     * whitespace collapsed and a trailing "(N new messages)"-style count removed. The bare
     * app names are not chats. */
    fun titleOf(conversation: String?, title: String?): String? {
        val named = (conversation?.takeIf { it.isNotBlank() }) ?: title
        val cleaned = named?.trim()
            ?.replace(Regex("\\s+"), " ")
            ?.replace(Regex("""\s+\(\d+ [^()]*\)$"""), "")
            ?.trim()
        return cleaned?.takeIf {
            it.isNotEmpty() &&
                !it.equals("WhatsApp", true) &&
                !it.equals("WhatsApp Business", true)
        }?.take(200)
    }

    @Synchronized
    fun consider(sbn: StatusBarNotification) {
        val app = sbn.packageName ?: return
        if (app !in APPS) return
        val n = sbn.notification ?: return
        // A group summary stands for several chats at once, so it never becomes an entry.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        /* Only an intent created by the chat app itself is kept. */
        val action = n.contentIntent ?: return
        if (action.creatorPackage != app) return
        val extras = n.extras ?: return
        val conversation = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val name = titleOf(conversation, title) ?: return
        /* The conversation's id when the notification carries one, so a DM and a group
         * sharing a name are still two chats; otherwise the tag, then the key. */
        val chat = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) n.shortcutId else null)
            ?: sbn.tag
            ?: sbn.key
            ?: return
        val chatKey = chat.hashCode()
        // A post time of zero or less falls back to the current time.
        val at = sbn.postTime.takeIf { it > 0 } ?: System.currentTimeMillis()
        /* Another chat holding the same intent is stale: drop it, so a name never
         * resolves to an action that is no longer for it. */
        entries.values.removeAll { it.chat != chatKey && it.action == action }
        entries.remove(chatKey)
        // Every update hands out a fresh key, so a key from an earlier forName call no longer
        // resolves once its chat is posted again.
        entries[chatKey] = Entry("c${++next}", chatKey, name, app, at, action)
        // Drops the oldest-heard chats until at most MAX (64) remain.
        while (entries.size > MAX) {
            entries.remove(entries.keys.first())
        }
    }

    /** Everything still live under this display name, as a JSON array. */
    @Synchronized
    fun forName(name: String): String {
        // Only whitespace is collapsed here; the match is exact and case-sensitive against the
        // cleaned title.
        val want = name.trim().replace("\\s+".toRegex(), " ")
        val out = JSONArray()
        for (e in entries.values) {
            if (e.title != want) continue
            out.put(JSONObject().put("key", e.key).put("app", e.app).put("at", e.at))
        }
        return out.toString()
    }

    /** Opens the chat with this key through its notification's content intent. True only
     *  when the intent was sent.
     *
     *  On Android 14 and up the send carries a background activity start mode. A cancelled
     *  intent is evicted, never retried. */
    fun send(key: String): Boolean {
        // The entry is read under the lock, but the intent is sent outside it, so consider may
        // replace the entry while the send is running.
        val e = synchronized(this) { entries.values.firstOrNull { it.key == key } } ?: return false
        return try {
            val options = when {
                Build.VERSION.SDK_INT >= 36 ->
                    ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(4)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                    ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    )
                else -> null
            }
            if (options != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                e.action.send(options.toBundle()) else e.action.send()
            true
        } catch (cancelled: PendingIntent.CanceledException) {
            // A cancelled intent is removed, so forName stops offering that chat; an entry that
            // consider put in its place meanwhile stays.
            synchronized(this) { entries.remove(e.chat, e) }
            false
        } catch (ill: Exception) {
            // Any other failure reports false but keeps the entry.
            false
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
