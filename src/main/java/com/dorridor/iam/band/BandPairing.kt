/*
 * Runs the companion-device association flow for the band and keeps the system's presence
 * observation in step with the saved band. choose() starts association and parks its callback in
 * pending. The outcome reaches answer() from the system callbacks on API 33+, or from onResult()
 * after the chooser activity returns on older versions. A pick that succeeds goes through
 * chosen(), which moves presence observation to the new band, saves it in BandStore and starts
 * BandService, while forget() undoes all of this and clears the journal.
 */
package com.dorridor.iam.band

import android.app.Activity
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.companion.ObservingDevicePresenceRequest
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.ParcelUuid
import java.util.Locale

/**
 * Companion-device pairing. The system dialog lists only devices advertising
 * the band's service.
 */
object BandPairing {

    /**
     * Request code for the system chooser started by startIntentSenderForResult; results with this
     * code must be routed to onResult.
     */
    const val REQUEST_CODE = 0x1041
    /**
     * Callback of the choose() call still waiting; answer() clears it before invoking it, so a
     * later answer finds null and does nothing.
     */
    private var pending: ((String) -> Unit)? = null

    private fun cdm(context: Context) =
        context.getSystemService(CompanionDeviceManager::class.java)

    /** Calls back with "chosen", "cancelled" or "failed". */
    fun choose(activity: Activity, done: (String) -> Unit) {
        // Without a CompanionDeviceManager the caller gets "failed" at once, and any earlier
        // pending callback is left as it was.
        val cdm = cdm(activity) ?: return done("failed")
        // A previous caller still waiting is told it was cancelled.
        pending?.invoke("cancelled")
        pending = done
        // Only BLE devices advertising BandService.SERVICE appear in the dialog;
        // setSingleDevice(false) asks for a list rather than a single-device prompt.
        val filter = BluetoothLeDeviceFilter.Builder()
            .setScanFilter(ScanFilter.Builder().setServiceUuid(ParcelUuid(BandService.SERVICE)).build())
            .build()
        val request = AssociationRequest.Builder()
            .addDeviceFilter(filter)
            .setSingleDevice(false)
            .build()
        try {
            // From API 33 the callbacks run on the activity's main executor and
            // onAssociationCreated carries the association id and display name; older versions
            // only hand back an IntentSender, and the device is read in onResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cdm.associate(request, activity.mainExecutor, object : CompanionDeviceManager.Callback() {
                    override fun onAssociationPending(intentSender: IntentSender) {
                        try { activity.startIntentSenderForResult(intentSender, REQUEST_CODE, null, 0, 0, 0) }
                        catch (_: Exception) { answer("failed") }
                    }
                    override fun onAssociationCreated(associationInfo: AssociationInfo) {
                        // Uppercased with Locale.ROOT, the same form onResult saves, so stored
                        // addresses match whichever path produced them.
                        val address = associationInfo.deviceMacAddress?.toString()?.uppercase(Locale.ROOT)
                        if (address == null) answer("failed") else chosen(activity, address, associationInfo.id, associationInfo.displayName?.toString())
                    }
                    override fun onFailure(error: CharSequence?) = answer("failed")
                })
            } else {
                @Suppress("DEPRECATION")
                cdm.associate(request, object : CompanionDeviceManager.Callback() {
                    override fun onDeviceFound(intentSender: IntentSender) {
                        try { activity.startIntentSenderForResult(intentSender, REQUEST_CODE, null, 0, 0, 0) }
                        catch (_: Exception) { answer("failed") }
                    }
                    override fun onFailure(error: CharSequence?) = answer("failed")
                }, null)
            }
        } catch (_: Exception) {
            answer("failed")
        }
    }

    /** Called from onActivityResult for [REQUEST_CODE]. The device is read here only below API 33. */
    fun onResult(context: Context, resultCode: Int, data: Intent?) {
        // Any result that is not OK ends the wait as "cancelled", on every API level.
        if (resultCode != Activity.RESULT_OK) return answer("cancelled")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return // handled in the callback above
        @Suppress("DEPRECATION")
        val result = data?.getParcelableExtra<ScanResult>(CompanionDeviceManager.EXTRA_DEVICE)
        val address = result?.device?.address?.uppercase(Locale.ROOT)
        // Below API 33 no association id or name is known, so -1 is stored; observe() and forget()
        // then fall back to the address-based calls.
        if (address == null) answer("failed") else chosen(context, address, -1, null)
    }

    private fun answer(what: String) {
        val cb = pending
        pending = null
        cb?.invoke(what)
    }

    /**
     * Order matters: stopObserving reads the old band's address and id from BandStore, so it must
     * run before BandStore.chosen overwrites them, and observe then reads the new ones.
     */
    private fun chosen(context: Context, address: String, association: Int, name: String?) {
        stopObserving(context) // an old band may still be associated
        BandStore.chosen(context, address, association, name)
        observe(context)
        BandStore.setOn(context, true)
        BandService.start(context)
        answer("chosen")
    }

    /**
     * Asks the system to report the saved band's presence, so the process can
     * be woken when it appears.
     */
    fun observe(context: Context) {
        val cdm = cdm(context) ?: return
        val address = BandStore.address(context) ?: return
        val association = BandStore.association(context)
        try {
            // The association-id request is used only on API 36+ with a real id; an id of -1 from
            // the pre-33 path falls back to the address form. Exceptions are swallowed and the
            // caller learns nothing.
            if (Build.VERSION.SDK_INT >= 36 && association >= 0) {
                cdm.startObservingDevicePresence(
                    ObservingDevicePresenceRequest.Builder().setAssociationId(association).build()
                )
            } else {
                @Suppress("DEPRECATION")
                cdm.startObservingDevicePresence(address)
            }
        } catch (_: Exception) {}
    }

    /**
     * Mirrors observe(); with no saved band it returns early, since there is nothing to stop.
     */
    private fun stopObserving(context: Context) {
        val cdm = cdm(context) ?: return
        val address = BandStore.address(context) ?: return
        val association = BandStore.association(context)
        try {
            if (Build.VERSION.SDK_INT >= 36 && association >= 0) {
                cdm.stopObservingDevicePresence(
                    ObservingDevicePresenceRequest.Builder().setAssociationId(association).build()
                )
            } else {
                @Suppress("DEPRECATION")
                cdm.stopObservingDevicePresence(address)
            }
        } catch (_: Exception) {}
    }

    fun forget(context: Context) {
        BandService.stop(context)
        stopObserving(context)
        val cdm = cdm(context)
        val address = BandStore.address(context)
        val association = BandStore.association(context)
        try {
            // Disassociation by id needs API 33+ and a stored id; otherwise the address is used,
            // and with neither nothing is disassociated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && association >= 0) {
                cdm?.disassociate(association)
            } else if (address != null) {
                @Suppress("DEPRECATION")
                cdm?.disassociate(address)
            }
        } catch (_: Exception) {}
        // The store is wiped only after the system calls, because those read the address and id
        // from it.
        BandStore.forget(context)
        BandStore.setOn(context, false)
        // The link counts as gone now, so the service's later teardown journals no drop.
        BandStore.setConnected(context, false)
        // The next band must not inherit this band's journal or recording state.
        BandJournal.clear(context)
    }
}
