/*
 * Checks IamNative's call watch by sending phone-state broadcasts and reading takeCalls, which
 * drains what it returns. A call is expected only when the watch is on for both its going off-hook
 * and its return to idle; a call that is under way when the watch turns on, or that ends after it
 * turns off, leaves nothing.
 */
package com.dorridor.iam.device

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallWatchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host get() = (app as ReactApplication).reactHost as ExpoHost

    private fun watch(on: Boolean) = host.call("IamNative", "setCallsWatch", "[$on]")
    private fun take() = host.call("IamNative", "takeCalls") as String

    private fun phone(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state))
        // Lets the receivers run before the next state is sent.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aCallWhileOnIsTakenOnce() {
        watch(true)
        // Taken before the first broadcast, so startedAt can be checked from below.
        val before = System.currentTimeMillis()
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        val calls = JSONArray(take())
        assertEquals(1, calls.length())
        val c = calls.getJSONObject(0)
        assertTrue(c.getLong("startedAt") >= before && c.getLong("endedAt") >= c.getLong("startedAt"))
        // The first take emptied the store.
        assertEquals("[]", take())
    }

    @Test
    fun callsWhileOffOrAlreadyUnderWayAreNotKept() {
        // No watch call has been made in this test yet, so this call goes unseen.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        // A call under way when the watch turns on ends without a start.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        watch(true)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("[]", take())
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        // Turning off before the end drops the call that started while on.
        watch(false)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("[]", take())
    }
}
