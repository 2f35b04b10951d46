/*
 * Runs a foreground service that holds a Bluetooth LE link to the band whose address BandStore
 * keeps, and writes the band's notifications into BandJournal. A start command either tears
 * everything down through finish or posts the notice and calls connect, which opens an
 * auto-connecting GATT link. GATT callbacks are posted to the main looper, where setup runs in a
 * fixed order: high connection priority, an MTU request, service discovery, then one notification
 * subscription at a time from toSubscribe. Only when that queue empties is 'c' journaled and the
 * link marked connected. A later disconnect journals 'd', hands off to NowTaskService and
 * schedules a new connect unless stopping is set.
 */
package com.dorridor.iam.band

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.dorridor.iam.device.AppResources
import com.dorridor.iam.device.NowTaskService

import java.util.UUID

import kotlin.collections.ArrayDeque

/**
 * Keeps the band connected in the foreground and reports the link.
 *
 * `autoConnect` leaves reconnecting to the OS.
 */
class BandService : Service() {
    /**
     * All GATT callback work except incoming values is posted here, so gatt, stopping and
     * toSubscribe are only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    /**
     * Set by finish before the link closes, so a disconnect callback arriving afterwards neither
     * reschedules connect nor redraws the notice.
     */
    private var stopping = false
    /**
     * Counts journaled readings since the last hand-off; only received touches it, and received
     * runs on the GATT callback thread.
     */
    private var readingsSinceHandOff = 0
    /**
     * Characteristics still waiting for their descriptor write, drained one per onDescriptorWrite
     * because a connection takes one GATT write at a time.
     */
    private val toSubscribe = ArrayDeque<UUID>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        BandJournal.recover(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service ends on an explicit stop action, when the band is switched off, when no band
        // is chosen, or when BLUETOOTH_CONNECT is not granted.
        if (intent?.action == ACTION_STOP ||
            !BandStore.on(this) || BandStore.address(this) == null || !allowed(this)
        ) {
            // A start through startForegroundService still owes startForeground, or the system
            // crashes the app once the service stops; finish() removes the notice again.
            try {
                startForeground(
                    NOTICE_ID, notice(BandStore.connected),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                )
            } catch (_: Exception) {}
            finish()
            return START_NOT_STICKY
        }
        try {
            startForeground(
                NOTICE_ID, notice(BandStore.connected),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } catch (error: Exception) {
            // Without a foreground notice the link cannot be held, so the service quits and asks
            // not to be restarted.
            stopSelf()
            return START_NOT_STICKY
        }
        stopping = false
        connect()
        // After the system kills a sticky service it recreates it with a null intent, which passes
        // the stop check above.
        return START_STICKY
    }

    override fun onDestroy() {
        finish()
        super.onDestroy()
    }

    private fun finish() {
        stopping = true
        // Drops pending reconnects and posted callback work so that nothing runs against the
        // closed connection.
        main.removeCallbacksAndMessages(null)
        gatt?.apply {
            disconnect()
            close()
        }
        gatt = null
        // A link that was up is recorded as dropped.
        if (BandStore.connected) dropped()
        // The notification goes away together with the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun connect() {
        // Repeated start commands keep the open connection instead of opening a second one.
        if (gatt != null || stopping) return
        val address = BandStore.address(this) ?: return
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val device = try {
            // getRemoteDevice throws on a malformed stored address; the service then stays up with
            // no connection.
            adapter.getRemoteDevice(address)
        } catch (error: IllegalArgumentException) {
            return
        }
        gatt = device.connectGatt(this, true, callback, BluetoothDevice.TRANSPORT_LE)
    }

    private fun dropped() {
        // The drop is journaled before BandStore reports the change to its listener and before the
        // hand-off.
        BandJournal.append(this, 'd', System.currentTimeMillis(), null)
        BandStore.setConnected(this, false)
        handOff()
        if (!stopping) update()
    }

    private fun handOff() {
        NowTaskService.handOff(this, "IamBand", BandJournal.listener)
    }

    private fun update() {
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTICE_ID, notice(BandStore.connected))
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            main.post {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                        // If the MTU request cannot be queued, discovery starts at once; otherwise
                        // onMtuChanged starts it.
                        if (!g.requestMtu(BAND_MTU)) g.discoverServices()
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Read before closing. connected only becomes true after both
                        // subscriptions finish, so a link lost during setup journals no drop.
                        val wasLinked = BandStore.connected
                        g.close()
                        // A late callback from an earlier, replaced connection must not clear the
                        // current one.
                        if (gatt === g) gatt = null
                        if (wasLinked) dropped()
                        // Try again after a pause unless the service is stopping.
                        if (!stopping) main.postDelayed({ connect() }, RECONNECT_DELAY_MS)
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Status and granted size are ignored; discovery follows any MTU outcome.
            main.post { g.discoverServices() }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post {
                if (g.getService(SERVICE) == null) {
                    // A device without the band service is disconnected, which leads to the
                    // disconnect branch and another attempt after RECONNECT_DELAY_MS.
                    g.disconnect()
                    return@post
                }
                // Subscribe to both before reporting the link as up.
                toSubscribe.clear()
                toSubscribe.add(AUDIO)
                toSubscribe.add(EVENT)
                subscribeNext(g)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The chain continues whatever the write status was, so a failed write still lets the
            // link count as connected.
            main.post { subscribeNext(g) }
        }

        // Not posted to main: values are handled on the GATT callback thread.
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
        ) = received(c.uuid, value)

        @Deprecated("Android 12 only")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // From API 33 the three-argument overload delivers values, so this one acts only below
            // that level and no value is handled twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) c.value?.let { received(c.uuid, it) }
        }
    }

    private fun subscribeNext(g: BluetoothGatt) {
        val next = toSubscribe.removeFirstOrNull()
        if (next == null) {
            // All subscriptions are done: the link counts as connected.
            BandJournal.append(this, 'c', System.currentTimeMillis(), null)
            BandStore.setConnected(this, true)
            update()
            return
        }
        val characteristic = g.getService(SERVICE)?.getCharacteristic(next) ?: run {
            // A missing characteristic is skipped instead of failing setup.
            subscribeNext(g)
            return
        }
        g.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCCD) ?: run {
            // Without the descriptor no write callback would arrive, so the chain moves on
            // directly.
            subscribeNext(g)
            return
        }
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // Below API 33 the value must first be set on the descriptor object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeDescriptor(descriptor, enable)
        else {
            descriptor.value = enable
            g.writeDescriptor(descriptor)
        }
    }

    private fun received(uuid: UUID, value: ByteArray) {
        val now = System.currentTimeMillis()
        if (uuid == AUDIO) {
            BandJournal.append(this, 'a', now, value)
            return
        }
        if (uuid == EVENT) {
            if (value.isEmpty()) return
            val code = value[0]
            // Example: bytes 0x10, 0x01, 0xC8 report finger true and 200 bpm, because the mask
            // turns the signed byte -56 into 200. Since 0x10 is also in READING_EVENTS, the same
            // packet is then journaled as a reading when readings are on.
            if (code == EVENT_PULSE && value.size >= 3) {
                BandStore.pulse(value[1].toInt() == 1, value[2].toInt() and 0xFF)
            }
            if (code in READING_EVENTS) {
                // Readings are recorded only when the user turned them on.
                if (!BandStore.readings(this)) return
                BandJournal.append(this, 'e', now, value)
                // Hand off once every HAND_OFF_EVERY readings.
                if (++readingsSinceHandOff >= HAND_OFF_EVERY) {
                    readingsSinceHandOff = 0
                    handOff()
                }
                return
            }
            BandJournal.append(this, 'e', now, value)
            // Hand off when the band reports that it stopped.
            if (code == EVENT_STOPPED) handOff()
        }
    }

    private fun notice(connected: Boolean): Notification {
        val notices = getSystemService(NotificationManager::class.java)
        // The channel is created only the first time; later calls reuse it with its existing
        // settings.
        if (notices?.getNotificationChannel(CHANNEL) == null && notices != null) {
            notices.createNotificationChannel(
                NotificationChannel(CHANNEL, "Band", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "Whether your band is connected"
                    setShowBadge(false)
                },
            )
        }
        // Tapping the notice opens the app.
        val reopen = packageManager.getLaunchIntentForPackage(packageName)?.let {
            // reopen stays null when the package has no launch activity, and the notice then opens
            // nothing.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(AppResources.notificationIcon(this))
            .setContentTitle(if (connected) "Band connected" else "Band not in reach")
            .setContentText(
                if (connected) "Hold its button to log." else "It connects when it's near.",
            )
            .setOngoing(true)
            .setContentIntent(reopen)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.dorridor.iam.band.STOP"

        val SERVICE: UUID = UUID.fromString("9a1b0001-5e7d-4c2a-9f3e-1a2b3c4d5e6f")
        val AUDIO: UUID = UUID.fromString("9a1b0002-5e7d-4c2a-9f3e-1a2b3c4d5e6f")
        val EVENT: UUID = UUID.fromString("9a1b0003-5e7d-4c2a-9f3e-1a2b3c4d5e6f")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Event codes that carry readings.
        private val READING_EVENTS: Set<Byte> = setOf(0x03.toByte(), 0x10.toByte(), 0x30.toByte())
        private const val EVENT_PULSE: Byte = 0x10
        private const val EVENT_STOPPED: Byte = 0x02
        private const val BAND_MTU = 247
        private const val RECONNECT_DELAY_MS = 2_000L
        private const val HAND_OFF_EVERY = 600
        private const val CHANNEL = "iam_band"
        private const val NOTICE_ID = 0x1040

        fun allowed(context: Context) =
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED

        /**
         * Returns false instead of throwing when the system refuses the foreground start.
         */
        fun start(context: Context): Boolean = try {
            context.startForegroundService(Intent(context, BandService::class.java))
            true
        } catch (error: Exception) {
            false
        }

        fun stop(context: Context) {
            // Stopping the service leads to onDestroy, which runs finish.
            context.stopService(Intent(context, BandService::class.java))
        }
    }
}
