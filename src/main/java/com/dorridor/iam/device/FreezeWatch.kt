package com.dorridor.iam.device

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import org.json.JSONObject

/**
 * Watches the main thread for stalls from a HandlerThread: [beat] marks the main
 * thread alive, and the watcher writes a stall that grows too long to disk. A stall
 * still open when the process dies, and recent ANR and low-memory exits, are reported
 * at the next start by [atStart].
 */
object FreezeWatch {

    private const val PREFS = "iam_freeze"
    private const val KEY_OPEN = "open" // open stall as json
    private const val KEY_WHERE = "where"
    private const val KEY_EXITS_SEEN = "exits_seen"

    /**
     * This stays "screen" until the first beat names a screen.
     */
    private var where = "screen"
    private var whereWritten: String? = null // last screen written to prefs
    private val lock = Any()
    private var handler: Handler? = null
    // Set once the start-up check is done; the screen name is written only after it.
    @Volatile private var startDone = false
    private var app: Context? = null // the application context
    private var stallFrom = 0L // elapsed time the current stall began
    private var stallAt = 0L // wall clock time the current stall began
    /**
     * Zero means nothing has been written yet for the current stall.
     */
    private var written = 0L // length of the stall last written
    private var lastBeat = 0L // elapsed time of the last beat
    private var watching = false // off while paused

    // Whether the app was in the foreground at the last look
    private var front = true

    private val look = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            val foreground = inFront()
            synchronized(lock) {
                // Returning from the block still reaches the repost below, so looking goes on
                // while paused.
                val ctx = app ?: return@synchronized
                if (!watching) return@synchronized
                if (!foreground) {
                    // Leaving the foreground ends a stall in progress.
                    if (stallFrom != 0L) {
                        CrashKeeper.keep(ctx, FreezeRules.CODE_STALLED, where,
                            (now - stallFrom).coerceAtMost(FreezeRules.MAX_STALL_MS), stallAt)
                        // A synchronous commit clears the record before the process can die, so it
                        // is not also reported as stuck.
                        prefs(ctx).edit().remove(KEY_OPEN).commit()
                        stallFrom = 0L
                        written = 0L
                    }
                    front = false
                    return@synchronized
                }
                // Back in front: time spent away is not a stall.
                if (!front) { front = true; lastBeat = now }
                val waited = now - lastBeat
                if (waited < FreezeRules.STALL_MS) return@synchronized
                if (stallFrom == 0L) {
                    // The stall is dated from the last beat, and the wall-clock start is set back
                    // by [waited].
                    stallFrom = lastBeat; stallAt = System.currentTimeMillis() - waited
                    written = 0
                }
                val ongoing = (now - stallFrom).coerceAtMost(FreezeRules.MAX_STALL_MS)
                // Writes happen at about 2 s, then at 4 s, 8 s, 16 s and so on, up to the one-hour
                // cap.
                if (!FreezeRules.worthWriting(ongoing, written)) return@synchronized
                written = ongoing
                val open = JSONObject().put(KEY_WHERE, where)
                    .put("at", stallAt).put("ms", ongoing).toString()
                // The synchronous commit lets the record survive a kill. [takeLastRun] reports it
                // as stuck at the next start.
                prefs(ctx).edit().putString(KEY_OPEN, open).commit()
            }
            // Once started, the watcher reposts itself every [FreezeRules.LOOK_MS] for the life of
            // the process.
            handler?.postDelayed(this, FreezeRules.LOOK_MS)
        }
    }

    /** The beat from the main thread on [screen]. Ends a stall in progress, records
     * the screen and starts the watcher on the first beat. */
    fun beat(context: Context, screen: String) {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            val ctx = app ?: (context.applicationContext ?: context).also { app = it }
            if (stallFrom != 0L) {
                // The main thread is back: the stall is kept off the main thread.
                val ongoing = (now - stallFrom).coerceAtMost(FreezeRules.MAX_STALL_MS)
                // These are copied before the reset, so the posted task reports this stall and not
                // a later one.
                val startedAt = stallAt
                val label = where
                stallFrom = 0L
                written = 0L
                handler?.post {
                    CrashKeeper.keep(ctx, FreezeRules.CODE_STALLED, label, ongoing, startedAt)
                    prefs(ctx).edit().remove(KEY_OPEN).commit()
                }
            }
            lastBeat = now
            watching = true
            if (where != screen) where = screen
            // The screen is held back until start-up is done, so exits read at start are labelled
            // with the previous run's screen.
            if (startDone && whereWritten != screen) {
                whereWritten = screen
                prefs(ctx).edit().putString(KEY_WHERE, screen).apply()
            }
            // Only one watcher thread is ever started per process.
            if (handler == null) {
                val thread = HandlerThread("iam-freeze-watch").apply { start() }
                val watcher = Handler(thread.looper)
                watcher.postDelayed(look, FreezeRules.LOOK_MS)
                handler = watcher
            }
        }
    }

    /** Stops watching until the next beat. */
    fun pause() { synchronized(lock) { watching = false } }

    /** Watches again after [pause], from now, so the time paused is not a stall. */
    fun resume() {
        synchronized(lock) {
            if (handler == null) return
            lastBeat = SystemClock.elapsedRealtime()
            watching = true
        }
    }

    /** Whether this process is in the foreground; false when it can't be told. */
    private fun inFront(): Boolean = runCatching {
        val me = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(me)
        // A lower importance value means more important, so this accepts foreground and anything
        // above it.
        me.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }.getOrDefault(false)

    /** Once at start, on a background thread: reports the last run's open stall and
     * the exits not yet seen. */
    fun atStart(context: Context) {
        val ctx = context.applicationContext ?: context
        Thread {
            try {
                takeLastRun(ctx)
            } catch (e: Throwable) {
                // Start-up reporting is best effort.
            }
            // This is set even when reporting failed, so screen writes are never blocked for good.
            startDone = true
        }.apply { name = "iam-freeze-start"; isDaemon = true }.start()
    }

    private fun takeLastRun(ctx: Context) {
        val prefs = prefs(ctx)
        val open = prefs.getString(KEY_OPEN, null)
        if (open != null) {
            try {
                val record = JSONObject(open)
                // A missing or out-of-range length is forced into the range from STALL_MS to
                // MAX_STALL_MS.
                val ms = record.optLong("ms", FreezeRules.STALL_MS)
                    .coerceIn(FreezeRules.STALL_MS, FreezeRules.MAX_STALL_MS)
                CrashKeeper.keep(ctx, FreezeRules.CODE_STUCK,
                    record.optString("where", "screen"), ms,
                    record.optLong("at", System.currentTimeMillis()))
            } catch (e: Exception) { /* unreadable record: dropped */ }
            // The record is removed even when unreadable, so it is reported at most once.
            prefs.edit().remove(KEY_OPEN).commit()
        }

        // Historical exit reasons exist only on Android R and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            // This holds the newest exit time already handled. On a first run it is 0, so up to
            // [FreezeRules.MAX_EXITS] exits are read.
            val since = prefs.getLong(KEY_EXITS_SEEN, 0L)
            val where = prefs.getString(KEY_WHERE, null) ?: "screen"
            var newest = since
            for (exit in am.getHistoricalProcessExitReasons(ctx.packageName, 0, FreezeRules.MAX_EXITS)) {
                if (exit.timestamp <= since) continue // already seen
                // This advances before the reason filter, so unreported reasons are marked seen
                // too.
                newest = maxOf(newest, exit.timestamp)
                val code = FreezeRules.exitCode(exit.reason) ?: continue
                val at = if (exit.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    where else "background"
                // An exit carries no stall length, so null is passed.
                CrashKeeper.keep(ctx, code, at, null, exit.timestamp)
            }
            if (newest != since) prefs.edit().putLong(KEY_EXITS_SEEN, newest).commit()
        }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
