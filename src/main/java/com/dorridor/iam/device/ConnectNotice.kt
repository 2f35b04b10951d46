/*
 * Posts one notification per link request, told apart by the tag linkId, and later rewrites that
 * same row as the request moves on. show parses the JSON into Words, makes sure the channel
 * exists, stores the raw JSON under "shown_<linkId>", then posts the row with Accept and Ignore
 * actions. working and done read that stored JSON back through shown, so they do nothing unless
 * show ran first for that linkId. done and cancel delete the stored entry, which ends the
 * sequence.
 */
package com.dorridor.iam.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import org.json.JSONObject

/**
 * A link's request to connect, shown as a notification with Accept and Ignore actions.
 *
 * What was shown is kept in preferences under its linkId, so later updates ([working],
 * [done]) can rebuild the same row. Its private content is hidden on the lock screen in
 * favour of a public version. The words arrive as JSON.
 */
object ConnectNotice {
	const val CHANNEL_ID: String = "people"

	const val ACTION_ACCEPT: String = "com.dorridor.iam.connect.ACCEPT"
	const val ACTION_IGNORE: String = "com.dorridor.iam.connect.IGNORE"
	const val EXTRA_LINK: String = "linkId"

	val ANSWERS = KeptList("iam_connect", "answers")

	// Rows are told apart by their linkId tag; the id is shared.
	private const val NOTIFICATION_ID = 4210

	// How long a resolved request stays on the shade.
	private const val DONE_MS: Long = 8_000

	private const val PREFS = "iam_connect"

	@Volatile var listener: (() -> Unit)? = null

	private fun ensureChannel(context: Context, w: Words) {
		// Channels exist only from Android O onward, so older devices have nothing to create.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val channel =
			NotificationChannel(CHANNEL_ID, w.channel, NotificationManager.IMPORTANCE_DEFAULT).apply {
				description = w.channelDescription
				lockscreenVisibility = Notification.VISIBILITY_PRIVATE
			}
		// Creating a channel that already exists only updates its name and description, so calling
		// this on every show is harmless.
		manager.createNotificationChannel(channel)
	}

	private fun answer(
		context: Context,
		action: String,
		linkId: String,
		code: Int,
	): PendingIntent {
		val intent =
			Intent(context, ConnectActionReceiver::class.java).setAction(action).putExtra(EXTRA_LINK, linkId)
		// Pending intents that differ only in extras count as the same, so the request code is
		// what keeps one link's linkId from being overwritten by another's under
		// FLAG_UPDATE_CURRENT.
		val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		return PendingIntent.getBroadcast(context, code, intent, flags)
	}

	private fun base(context: Context, w: Words, title: String, text: String?): NotificationCompat.Builder {
		// On a secure lock screen this row is shown in place of the private one. It carries only
		// the public words and no actions.
		val publicVersion =
			NotificationCompat
				.Builder(context, CHANNEL_ID)
				.setSmallIcon(AppResources.notificationIcon(context))
				.setContentTitle(w.publicTitle)
				.apply { if (w.publicText.isNotBlank()) setContentText(w.publicText) }
				.build()

		// Every state of the row is built here. working and done drop the actions simply by not
		// adding them, and setOnlyAlertOnce keeps those rewrites of the same tag and id from
		// alerting again.
		return NotificationCompat
			.Builder(context, CHANNEL_ID)
			.setSmallIcon(AppResources.notificationIcon(context))
			.setContentTitle(title)
			.setCategory(NotificationCompat.CATEGORY_SOCIAL)
			.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			.setPublicVersion(publicVersion)
			.setOnlyAlertOnce(true)
			.setAutoCancel(true)
			.apply {
				// With no text the row shows its title alone; done relies on this by passing null.
				if (!text.isNullOrBlank()) {
					setContentText(text)
					setStyle(NotificationCompat.BigTextStyle().bigText(text))
				}
			}.setContentIntent(
				PendingIntent.getActivity(
					context,
					w.linkId.hashCode(),
					Links.intent(context, "iam://people"),
					PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
				),
			)
			.apply { AppResources.notificationColor(context)?.let { setColor(it) } }
	}

	/**
	 * Shows the request. Returns whether it was posted: false when the JSON is unusable,
	 * notifications are off, or posting is refused.
	 */
	fun show(context: Context, json: String): Boolean {
		// Missing required keys or a blank linkId make parse return null, so nothing is stored or
		// posted.
		val w = Words.parse(json) ?: return false
		val notices = NotificationManagerCompat.from(context)
		if (!notices.areNotificationsEnabled()) return false
		ensureChannel(context, w)
		// Remember what is showing, so later updates can rebuild it.
		context
			.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit()
			.putString("shown_${w.linkId}", json)
			.apply()
		// The content intent uses seed itself, and Accept and Ignore use seed+1 and seed+2, so the
		// three stay apart. For seed Int.MAX_VALUE the additions wrap to Int.MIN_VALUE and
		// Int.MIN_VALUE+1, which are still distinct.
		val seed = w.linkId.hashCode()
		val built =
			base(context, w, w.title, w.text)
				.addAction(0, w.accept, answer(context, ACTION_ACCEPT, w.linkId, seed + 1))
				.addAction(0, w.ignore, answer(context, ACTION_IGNORE, w.linkId, seed + 2))
				.build()
		return try {
			// Posting under tag linkId replaces any earlier row for the same link instead of
			// adding a second one.
			notices.notify(w.linkId, NOTIFICATION_ID, built)
			true
		} catch (e: SecurityException) {
			false
		}
	}

	/** Replaces the request with its working text, without the actions. */
	fun working(context: Context, linkId: String) {
		// Returns quietly if show never stored this linkId, or if done or cancel has already
		// cleared it.
		val w = shown(context, linkId) ?: return
		post(context, w, base(context, w, w.title, w.working).build())
	}

	/** The result, for [DONE_MS] where a timeout is supported. */
	fun done(context: Context, linkId: String, text: String) {
		val w = shown(context, linkId) ?: return
		val built = base(context, w, text, null)
		// setTimeoutAfter exists only from O onward. On older devices the row stays until it is
		// dismissed or cancelled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) built.setTimeoutAfter(DONE_MS)
		post(context, w, built.build())
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("shown_$linkId").apply()
	}

	fun cancel(context: Context, linkId: String) {
		NotificationManagerCompat.from(context).cancel(linkId, NOTIFICATION_ID)
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("shown_$linkId").apply()
	}

	private fun shown(context: Context, linkId: String): Words? {
		val json =
			context
				.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString("shown_$linkId", null) ?: return null
		return Words.parse(json)
	}

	private fun post(context: Context, w: Words, n: Notification) {
		try {
			NotificationManagerCompat.from(context).notify(w.linkId, NOTIFICATION_ID, n)
		} catch (_: SecurityException) {
		}
	}

	// ---- The words --------------------------------------------------------------------

	/** Everything this notice shows. */
	data class Words(
		val linkId: String,
		val title: String,
		val text: String,
		val accept: String,
		val ignore: String,
		val publicTitle: String,
		val publicText: String,
		/** Shown once the request has been answered and is being handled. */
		val working: String,
		/** The channel's name and description. */
		val channel: String,
		val channelDescription: String,
	) {
		companion object {
			fun parse(json: String): Words? =
				try {
					val m = JSONObject(json)
					// getString throws when a key is absent, and the catch turns that into null.
					// The optString keys instead fall back to an empty string or to the given
					// default.
					val id = m.getString("linkId").trim()
					if (id.isEmpty()) {
						null
					} else {
						Words(
							linkId = id,
							title = m.getString("title"),
							text = m.optString("text"),
							accept = m.getString("accept"),
							ignore = m.getString("ignore"),
							publicTitle = m.getString("publicTitle"),
							publicText = m.optString("publicText"),
							working = m.optString("working", "…"),
							channel = m.optString("channel", "People"),
							channelDescription = m.optString("channelDescription"),
						)
					}
				} catch (e: Exception) {
					null
				}
		}
	}
}
