/*
 * Runs a foreground service that keeps a draggable floating button over other apps and turns
 * presses on it into actions. A tap marks a moment in the running follow or starts a follow, or it
 * goes to meeting mode or the test readout. A hold starts a voice note through WidgetVoiceService,
 * and a drag either moves the button or hides it when dropped on the target. Every overlay view is
 * added through addWindow and taken away through remove, so the windows set knows what onDestroy
 * must clear. Public calls that may arrive off the main thread re-post themselves through offMain,
 * and the ongoing notification is rebuilt through a debounced renotice.
 */
package com.dorridor.iam.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import java.util.Date

// ---- settings and capture actions ------------------------------------------

/** Apps whose links are first opened inside the app itself. */
private val OPENS_IN_ITS_APP = setOf("com.instagram.android", "com.spotify.music", "com.google.android.apps.youtube.music")

/**
 * Opens the system settings page for a permission: "overlay", "media"
 * (notification listener) or "screen" (accessibility). False if unknown or nothing opened.
 */
fun openSettings(context: Context, which: String): Boolean {
    // An unknown key returns false before any intent is built. On Android R and later, "media"
    // opens the detail page for this app's own listener, named by its flattened ComponentName.
    val intent = when (which) {
        "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
        "media" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", MediaReader.component(context).flattenToString())
        else Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        "screen" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        else -> return false
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // When the first launch throws, only the media case retries, using the general
    // notification-listener settings list, so a missing detail page still leads to a listener
    // screen; every other case reports false.
    return try { context.startActivity(intent); true } catch (_: Exception) {
        if (which == "media") try {
            context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (_: Exception) { false } else false
    }
}

/** Detaches from a followed capture and stores the follow's snapshot. */
fun unattachShared(context: Context, a: Follow.Attached) {
    // The follow's snapshot is taken after unattach, so what gets stored is the follow in its
    // detached state.
    a.follow.unattach(a)
    CaptureStore.put(context, a.follow.snapshot(), true)
}

/**
 * Opens a captured item: its http(s) link, inside its own app first for some
 * apps, then with the default handler; otherwise launches the app.
 * True means something opened.
 */
fun openCapturedItem(context: Context, url: String?, app: String): Boolean {
    // Only http and https links are opened as URLs. A null link or any other scheme falls through
    // to launching the app.
    if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
        // For apps in OPENS_IN_ITS_APP, the view intent is first pinned to that package. If no
        // activity there accepts it, the exception is swallowed and the unpinned intent is tried
        // next.
        if (app in OPENS_IN_ITS_APP) try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return true
        } catch (_: Exception) {}
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (_: Exception) {}
    }
    // The last fallback is the app's launcher intent. An empty package name, a package with no
    // launch intent, or a failed start all give false.
    if (app.isEmpty()) return false
    val launch = context.packageManager.getLaunchIntentForPackage(app) ?: return false
    return try { context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true } catch (_: Exception) { false }
}

/**
 * The floating capture button: a foreground service that keeps the button over other apps,
 * follows the app in front on a tap, marks moments, listens on a hold, and hosts the meeting mode.
 */
class CaptureButtonService : Service() {

    /**
     * This is a main-looper handler, so every Runnable here (poll, the note timer, the hold check,
     * renotice, the palette task) and every offMain re-post runs on the UI thread that owns the
     * overlay views.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Created in onCreate. The screen-off receiver and most press paths reach it through ?. calls.
     */
    var meeting: MeetingMode? = null
        private set
    /** The in-person meeting recording, started from the hold. */
    val recording = InPersonRecording(this)
    /** The context the cards and the button are built with. */
    val ui: Context get() = this
    /**
     * Set in onCreate and replaced on each followLookNow. The button is handed the new palette at
     * once, while cards pick it up only when they are built.
     */
    lateinit var palette: CapturePalette
        private set

    /**
     * Lazy, because getSystemService needs the base context, which a Service only gains after
     * construction.
     */
    private val wm by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    /**
     * Holds every window this service added, in insertion order. remove ignores views that are not
     * in the set, so each view leaves the WindowManager at most once, and onDestroy clears them
     * all.
     */
    private val windows = LinkedHashSet<View>()
    private var button: CaptureButtonView? = null
    private var buttonLp: WindowManager.LayoutParams? = null
    private var glow: CaptureGlowView? = null
    private var note: View? = null
    private var pill: View? = null
    private var readout: View? = null
    private var listen: CaptureCards.Listen? = null
    private var drop: CaptureCards.Drop? = null
    /**
     * Records whether the button's centre was inside the drop ring at the last drag move. dropped
     * reads it to choose between hiding the button and snapping it to an edge.
     */
    private var overDrop = false
    /**
     * The running follow, or null. Only startFollow sets it, and finish and cancelFollow clear it.
     */
    var follow: Follow? = null
        private set
    /** The app in front at the last look; null when not looked for. */
    private var front: String? = null
    /** When the last hold started listening; null once its note came. */
    private var heldAt: Long? = null

    /**
     * Classifies presses, using the platform touch slop as the drag threshold and HOLD_MS as the
     * hold time. It is lazy for the same context reason as wm.
     */
    private val tracker by lazy {
        PressTracker(android.view.ViewConfiguration.get(this).scaledTouchSlop.toFloat(), CaptureRules.HOLD_MS)
    }
    /**
     * Holds the raw finger position and the button's window position at ACTION_DOWN. dragTo moves
     * the button by the finger's offset from these values.
     */
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0

    /**
     * Scheduled by followLookNow for the moment the palette next turns.
     */
    private val lookTask = FollowLookNowTask(this)
    /**
     * look re-posts this every POLL_MS while a follow runs or while some apps hide the button.
     */
    private val poll = Runnable { look() }
    private val noteGone = Runnable { hideNote() }
    /**
     * Posted HOLD_MS after a down, so a finger that stays still becomes a hold without any move
     * event; the tracker still decides whether the hold is really due.
     */
    private val holdCheck = Runnable { if (tracker.holdDue(android.os.SystemClock.uptimeMillis())) held() }
    /**
     * Fires UNDERSTAND_WAIT_MS after understand if noteTile has not arrived by then: the listen
     * card closes and the not-heard note shows.
     */
    private val notHeard = Runnable {
        closeListen()
        showNote(CaptureWords.NOT_HEARD, emptyList(), emptyList(), NOTE_MS)
    }
    /**
     * Holds the uptime of the last notification post and whether an update is already queued.
     * noticeLater uses both to post at most once per NOTIFY_DEBOUNCE_MS.
     */
    private var noticeAt = 0L
    private var noticeDue = false
    /**
     * The pending flag is cleared before posting, so a later noticeLater can queue the next
     * update. A failing notify is ignored.
     */
    private val renotice = Runnable {
        noticeDue = false
        noticeAt = android.os.SystemClock.uptimeMillis()
        try { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTICE_ID, notice()) } catch (_: Exception) {}
    }
    /**
     * Registered for ACTION_SCREEN_OFF in onCreate and unregistered in onDestroy.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { meeting?.screenOff() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        palette = CapturePalette.of(this)
        // MeetingMode exists before the first startForeground, so notice() can already ask it for
        // text.
        meeting = MeetingMode(this)
        // From API 34 the foreground type must be declared. If going to the foreground throws, the
        // service stops itself before adding any window.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTICE_ID, notice(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else startForeground(NOTICE_ID, notice())
        } catch (_: Exception) {
            stopSelf()
            return
        }
        // The glow is a full-screen, untouchable window. It is added hidden and kept for the
        // service's whole life; sweep, listen and level light it later.
        glow = CaptureGlowView(ui).also {
            it.setCorner(dp(this, 24f))
            it.hide()
            addWindow(it, params(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN).apply { alpha = CaptureGlowView.WINDOW_ALPHA })
        }
        registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        ChatActions.bind(this)
        // The first refresh adds the button if it should show and queues the first notice update.
        refresh()
    }

    /**
     * Notification actions arrive as intents carrying these action names. A plain start carries
     * none and falls straight through to the wanted check.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_HIDE -> setShown(false)
            ACTION_SHOW -> setShown(true)
            ACTION_STOP -> finish(System.currentTimeMillis())
            // Turning off also clears the test button, so wanted becomes false below and the
            // service stops.
            ACTION_OFF -> {
                CaptureStore.setOn(this, false)
                CaptureStore.setProbe(this, false)
            }
        }
        // Whatever the action, the service stops when neither the button nor the test button is
        // on. Otherwise START_STICKY lets the system restart it after it is killed.
        if (!wanted(this)) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first, so the meeting's and the follow's last refresh add nothing back.
        instance = null
        // The meeting, the recording and the follow are all ended before the windows go. finish
        // runs quietly, so a closing service shows no saved note.
        meeting?.stop(true)
        recording.stop(atLimit = false)
        finish(System.currentTimeMillis(), quiet = true)
        // Drops every pending runnable (poll, renotice, the listen wave, the palette task), so
        // none of them runs after destroy.
        handler.removeCallbacksAndMessages(null)
        // Iterates over a copy, because remove edits the windows set.
        windows.toList().forEach { remove(it) }
        button = null
        try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        ChatActions.release(this)
        super.onDestroy()
    }

    // ---- the surface JS and the meeting mode call ----

    /** Re-reads the settings and the palette: the face, the window, the notice. */
    fun refresh() {
        // Called off the main thread, refresh re-posts itself and returns. On the main thread, a
        // service that is no longer the current instance does nothing.
        if (offMain { refresh() } || instance !== this) return
        followLookNow()
        // While a listen card is open the mic face stays. Otherwise the face follows the test and
        // paused settings.
        if (listen == null) button?.setFace(restFace())
        val m = meeting
        // The button shows the meeting's state and lines, and the recording's start time.
        button?.setMeeting(m?.active == true, m?.session?.lines)
        button?.setRecording(recording.since)
        button?.contentDescription = if (recording.since != null) CaptureWords.X_STOP_RECORDING
            else m?.label() ?: CaptureWords.BUTTON_LABEL
        updateShown()
        noticeLater()
    }

    /** Takes on the look for this minute, and comes back when it next turns. */
    fun followLookNow() {
        palette = CapturePalette.of(this)
        button?.palette = palette
        // Removing the task first keeps at most one palette timer pending. No timer is set when
        // nextTurnMs returns null.
        handler.removeCallbacks(lookTask)
        CapturePalette.nextTurnMs(this)?.let { handler.postDelayed(lookTask, it) }
    }

    fun setShown(shown: Boolean) {
        if (offMain { setShown(shown) }) return
        // Stores the choice; refresh then lets updateShown add or remove the button to match it.
        CaptureStore.setShown(this, shown)
        refresh()
    }

    fun hideOverChanged() {
        if (offMain { hideOverChanged() }) return
        // Whether the button hides depends on the app in front, so look re-reads that app and
        // restarts or stops polling.
        look()
    }

    fun probeChanged() {
        if (offMain { probeChanged() }) return
        refresh()
    }

    fun pausedChanged() {
        if (offMain { pausedChanged() }) return
        // Pausing ends a running follow, saving it with a note, stops the meeting and closes any
        // listen card.
        if (CaptureStore.paused(this)) {
            finish(System.currentTimeMillis())
            meeting?.stop(true)
            closeListen()
        }
        refresh()
    }

    /** A note from JS (the outcome of a hold); shown only when the button asked for one. */
    fun noteTile(kind: String, text: String?) {
        // Only a hold sets heldAt, so a note with none set, or one arriving more than
        // LOG_NOTE_WAIT_MS after the hold, is dropped. Clearing heldAt means a second note for the
        // same hold is dropped too.
        val at = heldAt ?: return
        if (System.currentTimeMillis() - at > CaptureRules.LOG_NOTE_WAIT_MS) return
        heldAt = null
        val f = follow
        // With words on, what was said in a hold during a follow becomes the words of a moment made for it.
        if (text != null && f != null && f.startedAt <= at && CaptureStore.words(this)) {
            listen?.said?.text = text
            // The moment is dated at the hold, not at the note's arrival, and carries the playing
            // position if there is one.
            f.mark(at, MediaReader.now(this, f.app)?.positionMs, words = text)
            noticeLater()
        }
        closeListen()
        showNote(kind, listOfNotNull(text), emptyList(), NOTE_MS)
    }

    /**
     * Takes the same path as noteTile, with the title used as the kind and the line as the text.
     */
    fun logNote(title: String, line: String) = noteTile(title, line)

    fun showNote(title: String, lines: List<String>, actions: List<CaptureCards.Action>, ms: Long) {
        // Only one note window exists at a time, so a new note replaces the last one.
        hideNote()
        // Any word closes the note before it acts.
        val acts = actions.map { a -> CaptureCards.Action(a.label, a.primary) { hideNote(); a.run() } }
        val card = CaptureCards.note(ui, palette, title, lines, acts, sideWidth(), clockMs = ms)
        // A pressed note stays; it goes after the full time once let go.
        card.touched = { down -> handler.removeCallbacks(noteGone); if (!down) handler.postDelayed(noteGone, ms) }
        // When the button is not on screen, addBeside fails, so no note is shown and no timer is
        // started.
        if (!addBeside(card, above = false)) return
        note = card
        handler.postDelayed(noteGone, ms)
    }

    fun hideNote() {
        handler.removeCallbacks(noteGone)
        // With no note open, only the timer is cancelled. The field is cleared before the view is
        // removed.
        note?.let { note = null; remove(it) }
    }

    /** The "Just the app" answer: a plain follow of the app in front. */
    fun captureApp() {
        val now = System.currentTimeMillis()
        // Does nothing while a follow runs. startFollow handles a null app by showing a note.
        if (follow == null) startFollow(ForegroundApp.now(this, now), now)
    }

    fun sweep() { glow?.sweep() }

    fun screenIsOn(): Boolean = (getSystemService(POWER_SERVICE) as PowerManager).isInteractive

    /** The button is on screen now: shown, and not hidden over the app in front. */
    fun visibleNow(): Boolean = button != null

    fun sideWidth(): Int = CaptureCards.sideWidth(this, screenW())

    /** Adds a card window beside the button, growing up from its foot or down from its top. */
    fun addBeside(view: View, above: Boolean): Boolean {
        // Fails when the button is not on screen, because the card is placed from the button's
        // layout.
        val b = buttonLp ?: return false
        val lp = params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0)
        // The gravity puts the card on the button's side, and lp.x = box() shifts it one button
        // width in from that edge, so it sits just beside the button.
        lp.gravity = (if (side() == "left") Gravity.START else Gravity.END) or
            (if (above) Gravity.BOTTOM else Gravity.TOP)
        lp.x = box()
        // With BOTTOM gravity, y counts up from the screen's foot. For example, screen 2000,
        // button y 1200 and box 150 give 2000-1200-150 = 650, which lines the card's bottom up
        // with the button's bottom. With TOP gravity, the card's top matches the button's top.
        lp.y = if (above) screenH() - b.y - box() else b.y
        return addWindow(view, lp)
    }

    fun fadeOut(view: View, collapseMs: Long) {
        // A non-positive time removes the view at once. Otherwise the view fades and shrinks, then
        // is removed when the animation ends.
        if (collapseMs <= 0L) { remove(view); return }
        view.animate().alpha(0f).scaleY(0.9f).setDuration(collapseMs).withEndAction { remove(view) }.start()
    }

    fun remove(view: View) {
        // Views that were never added, or were already removed, are ignored, and WindowManager
        // errors are swallowed.
        if (!windows.remove(view)) return
        try { wm.removeViewImmediate(view) } catch (_: Exception) {}
    }

    fun tick() { button?.tick() }

    /** The recording's clock, on the face and in the notice. */
    fun recordingTick() { button?.recordingTick(); noticeLater() }

    /** Adds the microphone to the foreground types while a meeting records (API 34+ asks for it). */
    fun micForeground(on: Boolean): Boolean {
        // Before API 34 the microphone type need not be declared, so this reports success without
        // any call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return try {
            // Calling startForeground again with the same id updates the declared types. If it
            // throws, false is returned and the earlier types stay in force.
            startForeground(NOTICE_ID, notice(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                if (on) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
            true
        } catch (_: Exception) { false }
    }

    fun done() { button?.done(restFace()) }

    // ---- following ----

    /** One look at the app in front: follows what it shows, or counts the time away. */
    private fun look() {
        // Any queued poll is cancelled first, so direct calls from hideOverChanged or startFollow
        // don't stack a second timer.
        handler.removeCallbacks(poll)
        val now = System.currentTimeMillis()
        val hideOver = CaptureStore.hideOver(this)
        // The foreground app is looked up only when it matters, that is during a follow or when
        // the hide-over list is non-empty; otherwise front is cleared.
        front = if (follow != null || hideOver.isNotEmpty()) ForegroundApp.now(this, now) else null
        updateShown()
        follow?.let { f ->
            val app = front
            // A different app in front counts as away. A null front, meaning the app is unknown,
            // counts as still in the followed app.
            if (app != null && app != f.app) away(f, now)
            else {
                // Coming back after leaving resumes the follow and clears the button's away state.
                if (f.leftAt != null) { f.back(); button?.setFollowing(true, false); noticeLater() }
                MediaReader.now(this, f.app)?.let { f.see(Follow.Track.MEDIA, it.seen(), now) }
                screenReading(f.app)?.let { f.see(Follow.Track.SCREEN, it.seen(), now) }
            }
        }
        // Polling continues only while there is something to watch.
        if (follow != null || hideOver.isNotEmpty()) handler.postDelayed(poll, CaptureRules.POLL_MS)
    }

    private fun away(f: Follow, now: Long) {
        // The left note shows once per absence. Later polls while away only run the grace check.
        if (f.leftAt == null) {
            f.left(now)
            button?.setFollowing(true, true)
            showNote(CaptureWords.left(f.label), listOf(CaptureWords.backWithin(f.label)),
                listOf(CaptureCards.Action(CaptureWords.STOP_SAVE, true) { finish(System.currentTimeMillis()) }), NOTE_MS)
        }
        // Once the grace period is over, the follow is saved as ending at the moment the app was
        // left, not at this poll.
        if (f.graceOver(now)) finish(f.leftAt ?: now)
    }

    private fun startFollow(app: String?, now: Long) {
        // With no app known, the note either asks the user to open an app or names the missing
        // usage access.
        if (app == null) {
            val word = if (UsageReader.hasUsageAccess(this)) CaptureWords.OPEN_AN_APP else CaptureWords.NO_APP
            showNote(word, emptyList(), emptyList(), NOTE_MS)
            return
        }
        // Apps on the never-read list are refused before any follow is made.
        if (app in CaptureStore.neverRead(this)) {
            showNote(CaptureWords.PRIVATE_APP, emptyList(), emptyList(), NOTE_MS)
            return
        }
        val label = ForegroundApp.label(this, app)
        // The follow's id comes from Uuid7.next at the start time, and the follow is handed the
        // same generator for its own ids.
        follow = Follow(Uuid7.next(now), app, label, now, Uuid7::next)
        button?.setFollowing(true, false)
        glow?.sweep()
        showPill()
        val media = MediaReader.granted(this)
        // The starting note lists which readers (media, screen) are missing. It offers the media
        // settings only when media access is not granted.
        showNote(CaptureWords.following(label),
            listOfNotNull(CaptureWords.NO_MEDIA.takeIf { !media },
                CaptureWords.NO_SCREEN.takeIf { !CaptureScreenService.enabled(this) }),
            if (media) emptyList()
            else listOf(CaptureCards.Action(CaptureWords.NO_MEDIA_ACTION, false) { openSettings(this, "media") }),
            NOTE_MS)
        // look runs at once, so polling starts as soon as the follow is set.
        look()
        noticeLater()
    }

    /** A tap while following: a moment, at the playing position when there is one. */
    private fun mark(f: Follow, now: Long) {
        // The position is null when nothing plays in the app, and the note then shows the clock
        // time instead.
        val position = MediaReader.now(this, f.app)?.positionMs
        f.mark(now, position)
        // If the screen service is running, it is asked for a picture tagged with this follow's
        // id.
        CaptureScreenService.instance?.picture(f.id)
        // With copy link on, a link copied in the app goes to what is on screen.
        if (CaptureStore.copyLink(this) && f.screenItem()?.second == null) CopyLink.ask(this) { url -> url?.let { f.attach(it) } }
        button?.tick()
        val clock = position?.let { CaptureWords.position(it) } ?: DateFormat.getTimeFormat(this).format(Date(now))
        showNote(CaptureWords.marked(clock), emptyList(), emptyList(), NOTE_MS)
        noticeLater()
    }

    /** Ends the follow at [at] and saves it, with a note that can undo the save. */
    private fun finish(at: Long, quiet: Boolean = false) {
        // follow is cleared before saving, so a second call returns at this guard.
        val f = follow ?: return
        follow = null
        f.end(at)
        val c = f.snapshot()
        CaptureStore.put(this, c, true)
        pill?.let { pill = null; remove(it) }
        button?.setFollowing(false, false)
        // The quiet path, used by onDestroy, skips the done face, the saved note and the notice
        // update.
        if (quiet) return
        button?.done(restFace())
        // Undo hands the same snapshot back to CaptureStore and then shows UNDONE. The saved note
        // stays for SAVED_MS, longer than the other notes.
        showNote(CaptureWords.saved(c), emptyList(), listOf(CaptureCards.Action(CaptureWords.UNDO, false) {
            CaptureStore.undo(this, c)
            showNote(CaptureWords.UNDONE, emptyList(), emptyList(), NOTE_MS)
        }), SAVED_MS)
        noticeLater()
    }

    /** The Stop pill's cancel: the follow ends and nothing is saved. */
    private fun cancelFollow() {
        // Unlike finish, this drops the follow without ending it or taking a snapshot, so nothing
        // is stored.
        follow ?: return
        follow = null
        pill?.let { pill = null; remove(it) }
        button?.setFollowing(false, false)
        showNote(CaptureWords.CANCELLED, emptyList(), emptyList(), NOTE_MS)
        noticeLater()
    }

    /** The Stop pill, just above the button, while a follow runs. */
    private fun showPill() {
        // Any old pill is removed first. No new pill is added when the button layout or the follow
        // is missing.
        pill?.let { pill = null; remove(it) }
        val b = buttonLp ?: return
        if (follow == null) return
        val w = dpi(this, CaptureCards.STOP_W_DP)
        val h = dpi(this, CaptureCards.STOP_H_DP)
        val v = CaptureCards.stopBadge(ui, palette, CaptureWords.X_CANCEL) { cancelFollow() }
        // The pill is centred over the button: for example, box 150 and pill width 100 give x =
        // b.x + 25. Its y is its own height above the button, clamped at the top of the screen.
        val lp = params(w, h, 0).apply { x = b.x + (box() - w) / 2; y = (b.y - h).coerceAtLeast(0) }
        if (addWindow(v, lp)) pill = v
    }

    // ---- the press ----

    private fun touch(e: MotionEvent): Boolean {
        // Without a button the event is not consumed.
        val b = button ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracker.down(e.eventTime, e.rawX, e.rawY)
                downX = e.rawX; downY = e.rawY
                startX = buttonLp?.x ?: 0; startY = buttonLp?.y ?: 0
                b.setHolding(true)
                // holdCheck catches a hold when no later move event arrives.
                handler.postDelayed(holdCheck, CaptureRules.HOLD_MS)
            }
            MotionEvent.ACTION_MOVE -> {
                // A move can report HOLD, once enough time has passed, or DRAG_START, once the
                // slop is crossed. After that, each move drags the button.
                when (tracker.move(e.eventTime, e.rawX, e.rawY)) {
                    PressTracker.Event.HOLD -> held()
                    PressTracker.Event.DRAG_START -> dragStart()
                    else -> {}
                }
                if (tracker.dragging) dragTo(e.rawX, e.rawY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(holdCheck)
                b.setHolding(false)
                // UP asks the tracker what the press was. CANCEL treats a drag as a drop, so the
                // drop target is cleaned up, treats anything else as nothing, and resets the
                // tracker.
                val ev = if (e.actionMasked == MotionEvent.ACTION_UP) tracker.up(e.eventTime)
                else (if (tracker.dragging) PressTracker.Event.DROP else PressTracker.Event.NONE).also { tracker.cancel() }
                when (ev) {
                    PressTracker.Event.TAP -> tap()
                    PressTracker.Event.HOLD -> held()
                    PressTracker.Event.DROP -> dropped()
                    else -> {}
                }
            }
        }
        // Every event is consumed, so this window keeps receiving the rest of the gesture.
        return true
    }

    private fun tap() {
        val now = System.currentTimeMillis()
        // Taps are handled in priority order: an open listen card finishes, then a recording
        // stops, then the test readout runs, then the paused warning shows, then the running
        // follow gets a mark, then meeting mode may take the tap, and only after all of these does
        // a new follow start.
        if (listen != null) { finishListening(); return }
        if (recording.since != null) { recording.stop(atLimit = false); return }
        if (CaptureStore.probe(this)) { probe(now); return }
        if (CaptureStore.paused(this)) {
            button?.buzz()
            showNote(CaptureWords.PAUSED_TAP, emptyList(), emptyList(), NOTE_MS)
            return
        }
        follow?.let { mark(it, now); return }
        val app = ForegroundApp.now(this, now)
        if (meeting?.tap(app) == true) return
        startFollow(app, now)
    }

    // ---- the drag ----

    private fun dragStart() {
        // A drag cancels any pending hold and clears the tray, the note and the pill, which would
        // otherwise be left behind the moving button.
        handler.removeCallbacks(holdCheck)
        meeting?.closeTray()
        hideNote()
        pill?.let { pill = null; remove(it) }
        val d = CaptureCards.drop(ui, palette)
        // The drop target sits centred at the screen's foot, DROP_BOTTOM_DP up from it.
        val lp = params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; y = dpi(this@CaptureButtonService, DROP_BOTTOM_DP) }
        if (addWindow(d.view, lp)) drop = d
        overDrop = false
    }

    private fun dragTo(x: Float, y: Float) {
        val b = button ?: return
        val lp = buttonLp ?: return
        // The button follows the finger's offset from the down point: for example, starting at x
        // 900 with the finger moving from 1000 to 700 gives lp.x 600.
        lp.x = startX + (x - downX).toInt()
        lp.y = startY + (y - downY).toInt()
        try { wm.updateViewLayout(b, lp) } catch (_: Exception) {}
        // The drop ring's centre sits above the foot by DROP_BOTTOM_DP, the "Hide" label and half the 56 dp ring.
        val over = Math.hypot((lp.x + box() / 2f - screenW() / 2f).toDouble(),
            (lp.y + box() / 2f - (screenH() - dp(this, DROP_BOTTOM_DP + 54f))).toDouble()) < dp(this, 56f)
        // The ring is redrawn only when the over state flips.
        if (over != overDrop) { overDrop = over; drop?.over(palette, over) }
    }

    private fun dropped() {
        drop?.let { drop = null; remove(it.view) }
        if (overDrop) {
            overDrop = false
            // Dropped on the ring, the button is hidden through setShown, which stores the choice
            // and removes the button.
            setShown(false)
            Toast.makeText(this, CaptureWords.HIDDEN, Toast.LENGTH_LONG).show()
            return
        }
        val lp = buttonLp ?: return
        // Otherwise EdgeSnap picks a side from the centre x and a fraction from y between minY and
        // maxY. Both are stored in the place prefs, and placeButton re-derives the position from
        // them, so the button keeps its place across restarts.
        val side = EdgeSnap.side(lp.x + box() / 2f, screenW().toFloat())
        val fraction = EdgeSnap.fraction(lp.y.toFloat(), minY(), maxY())
        place().edit().putString(SIDE, side).putFloat(FRACTION, fraction).apply()
        placeButton(lp)
        button?.let { try { wm.updateViewLayout(it, lp) } catch (_: Exception) {} }
        showPill()
    }

    // ---- the hold: say what it's for ----

    private fun held() {
        handler.removeCallbacks(holdCheck)
        if (CaptureStore.paused(this)) {
            button?.buzz()
            showNote(CaptureWords.PAUSED_HOLD, emptyList(), emptyList(), NOTE_MS)
            return
        }
        // No voice note starts in test mode, with a listen card already open, or while a recording
        // runs.
        if (CaptureStore.probe(this) || listen != null || recording.since != null) return
        hideNote()
        meeting?.closeTray()
        // The in-person meeting recording offers itself here: the voice note gives way to it.
        val record = CaptureCards.Action(CaptureWords.RECORD_MEETING, false) {
            closeListen()
            stopService(Intent(this, WidgetVoiceService::class.java))
            recording.start()
        }
        val card = CaptureCards.listen(ui, palette, sideWidth(), listOf(record)) { finishListening() }
        // Without a card there is no listening. The card cannot be added when the button is not
        // placed.
        if (!addBeside(card.view, above = true)) return
        listen = card
        val at = System.currentTimeMillis()
        // Marks this hold, so noteTile can accept its note within LOG_NOTE_WAIT_MS.
        heldAt = at
        button?.setListening(true)
        button?.setFace(CaptureButtonView.Face.MIC)
        glow?.listen()
        try {
            // Voice capture runs in WidgetVoiceService as a foreground service. If that service
            // cannot start, the card closes and the mic-failed note shows.
            ContextCompat.startForegroundService(this, Intent(this, WidgetVoiceService::class.java)
                .setAction("com.dorridor.iam.widget.RECORD").putExtra("source", "capture"))
        } catch (_: Exception) {
            closeListen()
            showNote(CaptureWords.MIC_FAILED, emptyList(), emptyList(), NOTE_MS)
            return
        }
        // Every 80 ms the bars and the glow follow WidgetVoiceService.level. The loop stops once
        // the card closes, is replaced or is understanding, and it calls understand when the
        // service has stopped listening at least 2 s after the hold.
        handler.post(object : Runnable {
            override fun run() {
                val l = listen ?: return
                if (l !== card || l.understanding) return
                val level = WidgetVoiceService.level
                // The same wave the lock-screen card draws.
                for ((i, bar) in l.bars.withIndex()) bar.scaleY = (0.2f + ((i * 37 % 9) * 0.5f / 8f + 0.5f) * level).coerceAtMost(1f)
                glow?.level(level)
                if (!WidgetVoiceService.listening && System.currentTimeMillis() - at >= 2000L) { understand(); return }
                handler.postDelayed(this, 80L)
            }
        })
    }

    private fun finishListening() {
        try {
            // Asks the voice service to finish, ignoring any failure, then moves the card to
            // understanding.
            startService(Intent(this, WidgetVoiceService::class.java).setAction("com.dorridor.iam.widget.FINISH"))
        } catch (_: Exception) {}
        understand()
    }

    /** The recording is done: "Understanding…" until JS's note, or "Didn't catch that". */
    private fun understand() {
        val l = listen ?: return
        l.understand(palette, CaptureMotion.reduced(this))
        button?.setListening(false)
        button?.setFace(restFace())
        glow?.off(false)
        handler.removeCallbacks(notHeard)
        // The timer is restarted on every call, so only the wait from the last understand counts.
        handler.postDelayed(notHeard, CaptureRules.UNDERSTAND_WAIT_MS)
    }

    private fun closeListen() {
        // The not-heard timer is cancelled even when no card is open.
        handler.removeCallbacks(notHeard)
        val l = listen ?: return
        listen = null
        remove(l.view)
        button?.setListening(false)
        button?.setFace(restFace())
        glow?.off(true)
    }

    // ---- the test button ----

    /** What IAM can read over the app in front, stored for JS and shown; nothing is saved. */
    private fun probe(now: Long) {
        // The test needs an app in front and shows the same notes as startFollow when there is
        // none.
        val app = ForegroundApp.now(this, now) ?: run {
            val word = if (UsageReader.hasUsageAccess(this)) CaptureWords.OPEN_AN_APP else CaptureWords.NO_APP
            showNote(word, emptyList(), emptyList(), NOTE_MS)
            return
        }
        val label = ForegroundApp.label(this, app)
        val media = MediaReader.now(this, app)
        val screen = screenReading(app)
        // The report goes to CaptureStore for JS. In each row, the third value is true when that
        // reading is missing.
        CaptureStore.setLastProbe(this, ProbeReport.json(now, app, label, media, screen))
        val rows = listOf(
            Triple("App", label, false),
            Triple("Playing", media?.title ?: if (MediaReader.granted(this)) "—" else CaptureWords.NO_MEDIA, media == null),
            Triple("On screen", screen?.title ?: if (CaptureScreenService.enabled(this)) "—" else CaptureWords.NO_SCREEN, screen == null),
        )
        hideNote()
        readout?.let { readout = null; remove(it) }
        // lateinit lets the close callback refer to the card it is built along with.
        lateinit var card: View
        card = CaptureCards.readout(ui, palette, app, rows, sideWidth()) { remove(card); readout = null }
        if (addBeside(card, above = true)) readout = card
    }

    // ---- windows ----

    private fun offMain(again: () -> Unit): Boolean {
        // On the main looper it returns false and the caller carries on. Anywhere else it posts
        // the call and the caller returns, so the work runs once, on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return false
        handler.post(again)
        return true
    }

    private fun restFace() = when {
        // Test mode takes precedence over paused.
        CaptureStore.probe(this) -> CaptureButtonView.Face.TEST
        CaptureStore.paused(this) -> CaptureButtonView.Face.PAUSE
        else -> CaptureButtonView.Face.MARK
    }

    private fun screenW() = resources.displayMetrics.widthPixels
    private fun screenH() = resources.displayMetrics.heightPixels
    private fun box() = dpi(this, CaptureButtonView.BOX_DP)
    private fun minY() = dp(this, EDGE_DP)
    /**
     * These limits keep the button EDGE_DP from the top and bottom edges. For example, screen
     * 2000, box 150 and 48 px (48 dp at density 1) allow y from 48 to 1802.
     */
    private fun maxY() = screenH() - box() - dp(this, EDGE_DP)
    private fun place() = getSharedPreferences(PLACE, MODE_PRIVATE)
    private fun side() = place().getString(SIDE, "right") ?: "right"

    /**
     * Every overlay window is not focusable and uses a translucent format, with top-left gravity
     * unless a caller changes it.
     */
    private fun params(w: Int, h: Int, flags: Int) = WindowManager.LayoutParams(
        w, h, overlayType(), flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /**
     * Only views the WindowManager accepted join windows. Any failure returns false and leaves the
     * set unchanged.
     */
    private fun addWindow(view: View, lp: WindowManager.LayoutParams): Boolean = try {
        wm.addView(view, lp)
        windows.add(view)
        true
    } catch (_: Exception) { false }

    private fun placeButton(lp: WindowManager.LayoutParams) {
        // The button hugs the stored side. Its height comes from the stored fraction, 0.6 by
        // default, mapped between minY and maxY.
        lp.x = if (side() == "left") 0 else screenW() - box()
        lp.y = EdgeSnap.top(place().getFloat(FRACTION, 0.6f), minY(), maxY()).toInt()
    }

    /** Adds or removes the button: shown, and not over an app it hides over. */
    private fun updateShown() {
        // The button hides only while an app on the hide-over list is known to be in front.
        val want = CaptureStore.shown(this) && front !in CaptureStore.hideOver(this)
        val b = button
        if (want && b == null) {
            val v = CaptureButtonView(ui)
            v.palette = palette
            v.setFace(restFace())
            v.setOnTouchListener { _, e -> touch(e) }
            val lp = params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS).also { placeButton(it) }
            if (!addWindow(v, lp)) return
            button = v
            buttonLp = lp
            // A button re-added during a follow shows the follow state and its pill again.
            follow?.let { v.setFollowing(true, it.leftAt != null); showPill() }
            firstRun()
        } else if (!want && b != null) {
            // Removing the button also takes away every card that was placed from its layout.
            hideNote()
            meeting?.closeTray()
            closeListen()
            listOfNotNull(pill, readout).forEach { remove(it) }
            pill = null; readout = null
            button = null
            buttonLp = null
            remove(b)
        }
    }

    /** The first time the button shows, a card says what it does. */
    private fun firstRun() {
        // The card shows until its close runs, because SEEN is only written there.
        if (place().getBoolean(SEEN, false)) return
        lateinit var card: View
        card = CaptureCards.firstRun(ui, palette, sideWidth()) {
            place().edit().putBoolean(SEEN, true).apply()
            remove(card)
        }
        addBeside(card, above = false)
    }

    /**
     * Never-read apps give no screen reading, both when following and when probing.
     */
    private fun screenReading(app: String): ScreenReading? =
        if (app in CaptureStore.neverRead(this)) null else CaptureScreenService.instance?.reading(app)

    // ---- the notice ----

    private fun noticeLater() {
        // Bursts collapse into one post: a call made sooner than NOTIFY_DEBOUNCE_MS after the last
        // post waits out the rest of that time, and a later call posts at once because the wait is
        // clamped to 0.
        if (noticeDue) return
        noticeDue = true
        val wait = noticeAt + CaptureRules.NOTIFY_DEBOUNCE_MS - android.os.SystemClock.uptimeMillis()
        handler.postDelayed(renotice, wait.coerceAtLeast(0L))
    }

    private fun notice(): Notification {
        val manager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        // The channel is created again on every build, at low importance and without a badge.
        // Re-creating an existing channel updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.iam_capture_channel), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.iam_capture_channel_description); setShowBadge(false) },
        )
        val f = follow
        val m = meeting?.noticeText()
        val rec = recording.since
        val shown = CaptureStore.shown(this)
        // The first matching state wins: test, then paused, then recording with its elapsed clock,
        // then the meeting text, then the follow summary, then hidden, then idle.
        val (title, text) = when {
            CaptureStore.probe(this) -> CaptureWords.NOTICE_PROBE to CaptureWords.NOTICE_PROBE_TEXT
            CaptureStore.paused(this) -> CaptureWords.NOTICE_PAUSED to CaptureWords.NOTICE_PAUSED_TEXT
            rec != null -> CaptureWords.NOTICE_ON to
                CaptureWords.recording(MeetingClock.text(System.currentTimeMillis() - rec))
            m != null -> CaptureWords.NOTICE_ON to m
            f != null -> CaptureWords.NOTICE_ON to CaptureWords.noticeFollowing(
                f.label, DateFormat.getTimeFormat(this).format(Date(f.startedAt)), f.marks)
            !shown -> CaptureWords.NOTICE_ON to CaptureWords.NOTICE_HIDDEN
            else -> CaptureWords.NOTICE_ON to CaptureWords.NOTICE_IDLE
        }
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(AppResources.notificationIcon(this))
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
        AppResources.notificationColor(this)?.let { b.setColor(it) }
        // Resume goes as a broadcast to NowActionReceiver with request code 5. The other actions
        // are intents to this service.
        if (CaptureStore.paused(this)) b.addAction(0, CaptureWords.ACTION_RESUME, PendingIntent.getBroadcast(
            this, 5, Intent("com.dorridor.iam.now.RESUME")
                .setComponent(ComponentName(this, "com.dorridor.iam.device.NowActionReceiver")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        if (f != null) b.addAction(0, CaptureWords.ACTION_STOP, action(ACTION_STOP, 1))
        if (shown) b.addAction(0, CaptureWords.ACTION_HIDE, action(ACTION_HIDE, 2))
        else b.addAction(0, CaptureWords.ACTION_SHOW, action(ACTION_SHOW, 3))
        b.addAction(0, CaptureWords.ACTION_OFF, action(ACTION_OFF, 4))
        return b.build()
    }

    /**
     * Distinct request codes (1 to 4) keep each action's PendingIntent separate.
     */
    private fun action(name: String, code: Int) = PendingIntent.getService(
        this, code, Intent(this, CaptureButtonService::class.java).setAction(name),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        // Volatile so that other threads see the latest value. It is set in onCreate and cleared
        // in onDestroy.
        @Volatile
        var instance: CaptureButtonService? = null
            private set

        const val ACTION_HIDE = "com.dorridor.iam.capture.HIDE"
        const val ACTION_SHOW = "com.dorridor.iam.capture.SHOW"
        const val ACTION_STOP = "com.dorridor.iam.capture.STOP"
        const val ACTION_OFF = "com.dorridor.iam.capture.OFF"
        private const val CHANNEL_ID = "iam_capture"
        private const val NOTICE_ID = 4130
        private const val NOTE_MS = 4000L
        private const val SAVED_MS = 6000L
        private const val EDGE_DP = 48f
        private const val DROP_BOTTOM_DP = 48f
        private const val PLACE = "iam.capture.button"
        private const val SIDE = "side"
        private const val FRACTION = "fraction"
        private const val SEEN = "firstRunSeen"

        /** Starts the button; false without the overlay grant or when it could not start. */
        fun start(context: Context): Boolean {
            // Without the overlay grant the service is not started at all.
            if (!Settings.canDrawOverlays(context)) return false
            return try {
                ContextCompat.startForegroundService(context, Intent(context, CaptureButtonService::class.java))
                true
            } catch (_: Exception) { false }
        }

        /** JS's setCaptureButton and the tile's tap: on only if the service starts; true when it is as asked. */
        fun setOn(context: Context, on: Boolean): Boolean {
            var started = true
            // Turning on stores the setting first, so the started service passes its wanted check.
            // If the start fails, the setting is rolled back.
            if (on) {
                CaptureStore.setOn(context, true)
                started = start(context)
                if (!started) {
                    CaptureStore.setOn(context, false)
                }
            } else {
                // Turning off refreshes a live service, then stops it unless the test button still
                // keeps it wanted.
                CaptureStore.setOn(context, false)
                instance?.refresh()
                stopIfUnwanted(context)
            }
            return started
        }

        /** Stops the service when neither the button nor the test button is on. */
        fun stopIfUnwanted(context: Context) {
            if (!wanted(context)) context.stopService(Intent(context, CaptureButtonService::class.java))
        }

        private fun wanted(context: Context) = CaptureStore.on(context) || CaptureStore.probe(context)

        /** File URIs of the pictures taken for each capture id, until JS takes them. */
        private val pictures = HashMap<String, MutableList<String>>()

        // Both methods lock the companion, so adding a picture and draining the list never
        // interleave.
        @Synchronized
        fun pictureTaken(id: String, uri: String) { pictures.getOrPut(id) { ArrayList() } += uri }

        /** Drains the pictures taken for capture [id], as a JSON array of file URIs. */
        @Synchronized
        fun takePictures(id: String): String = JSONArray(pictures.remove(id) ?: emptyList<String>()).toString()
    }
}
