package com.dorridor.iam.device

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat

/**
 * Reads what's playing **right now** from the system's media sessions.
 *
 * Reading requires the notification-listener grant, not a manifest permission. Without
 * it there is nothing to read and every call returns null.
 */
object MediaReader {

    /** Notification access covers media session reads too. */
    fun granted(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    fun component(context: Context) = ComponentName(context, CaptureMediaListener::class.java)

    /**
     * The current now-playing for one package, or null.
     *
     * A session in STATE_PLAYING beats any other session from the same package.
     */
    fun now(context: Context, pkg: String): MediaNow? {
        if (!granted(context)) return null
        val mgr = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return null
        val sessions = try {
            // getActiveSessions throws SecurityException when the listener component is not
            // enabled. Access can be withdrawn after the check above, so the exception is caught
            // here too.
            mgr.getActiveSessions(component(context))
        } catch (e: SecurityException) {
            return null // access withdrawn -> nothing to read
        }
        val mine = sessions.filter { it.packageName == pkg }
        // Falls back to the first session from the package, in the order the system lists them.
        val s = mine.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: mine.firstOrNull()
            ?: return null
        return read(s)
    }

    private fun read(c: MediaController): MediaNow? {
        val md = c.metadata ?: return null
        // No usable title means no now-playing: a title that is blank after trimming returns null.
        // Titles are capped at 200 characters.
        val title = (md.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))
            ?.trim()?.take(200)?.takeIf { it.isNotEmpty() } ?: return null
        // Artist is optional, so a blank one becomes null without rejecting the read.
        val artist = (md.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE))
            ?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
        // getLong gives 0 for a missing key, so zero or negative durations become null.
        val duration = md.getLong(MediaMetadata.METADATA_KEY_DURATION).takeIf { it > 0L }

        val playback = c.playbackState
        val playing = playback?.state == PlaybackState.STATE_PLAYING
        // A negative position means the session reports none, and position stays null.
        // lastPositionUpdateTime is on the elapsedRealtime clock, so nowElapsed must come from the same
        // clock.
        val position = playback?.takeIf { it.position >= 0 }?.let {
            MediaClock.positionAt(
                position = it.position,
                updatedAtElapsed = it.lastPositionUpdateTime,
                speed = it.playbackSpeed,
                playing = playing,
                nowElapsed = SystemClock.elapsedRealtime(),
                durationMs = duration,
            )
        }

        return MediaNow(
            pkg = c.packageName,
            title = title,
            artist = artist,
            positionMs = position,
            durationMs = duration,
            mediaId = md.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
            uri = md.getString(MediaMetadata.METADATA_KEY_MEDIA_URI),
            playing = playing,
        )
    }
}
