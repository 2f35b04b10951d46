package com.dorridor.iam.band

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// --- iamBand (CompanionDeviceManager pairing + band service) ---
class IamBandModule : Module() {
    /** The React context; throws when it has been lost. */
    private val context: Context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    private fun supported(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false // SDK 31
        val pm = this.context.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
            pm.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)
    }

    override fun definition() = ModuleDefinition {
        Name("IamBand")

        Events("onBandPackets", "onBandState")
        OnCreate {
            // Forward journal and store changes to JS.
            BandJournal.listener = packetsListener
            BandStore.listener = stateListener
        }
        OnDestroy {
            // Clears only listeners that are still this instance's own (reference equality), so a
            // teardown after another instance has installed its listeners leaves those in place.
            if (BandJournal.listener === packetsListener) BandJournal.listener = null
            if (BandStore.listener === stateListener) BandStore.listener = null
        }

        Function("supported") { supported() }

        /** Current band status from the store. */
        Function("status") { BandStore.status(context) }

        /** Shows the companion device chooser and resolves with its result;
         *  resolves "failed" when unsupported or there is no activity. */
        AsyncFunction("choose") { promise: Promise ->
            val activity = appContext.currentActivity
            // Resolves once and returns early, so the chooser never opens below API 31 or without
            // an activity.
            if (!supported() || activity == null) { promise.resolve("failed"); return@AsyncFunction }
            // The chooser is shown on the UI thread, and the promise is resolved from its callback
            // rather than here.
            activity.runOnUiThread {
                BandPairing.choose(activity) { promise.resolve(it) }
            }
        }

        /** Sets the power switch; when on, observes pairing and starts the
         *  service, when off, stops the service. */
        Function("setOn") { on: Boolean ->
            if (supported()) {
                // When unsupported, the call does nothing and the stored switch is left unchanged.
                BandStore.setOn(context, on)
                if (on) { BandPairing.observe(context); BandService.start(context) }
                else BandService.stop(context)
            }
        }

        /** Starts the service again when the band is on and an address is stored. */
        Function("ensureRunning") {
            if (supported() && BandStore.on(context) && BandStore.address(context) != null) {
                BandService.start(context)
            }
        }

        /** Forgets the paired band. */
        Function("forget") { if (supported()) BandPairing.forget(context) }

        /** Sets the readings gate. */
        Function("setReadings") { on: Boolean -> BandStore.setReadings(context, on) }

        /** Returns and clears the journaled packets. */
        Function("takePackets") { BandJournal.take(context) }

        // Chooser result, API 31+.
        OnActivityResult { _, payload ->
            if (payload.requestCode == BandPairing.REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Results with other request codes, or below API 31, are ignored.
                BandPairing.onResult(context, payload.resultCode, payload.data)
            }
        }
    }

    // Listener identities for safe teardown.
    private val packetsListener = { sendEvent("onBandPackets") }
    /**
     * These are fields rather than inline lambdas, so OnDestroy can compare against the exact
     * objects that OnCreate installed.
     */
    private val stateListener = { sendEvent("onBandState") }
}
