/*
 * Calls the IamNative bridge functions that read device state through the Expo host, checking each
 * answer against Robolectric shadows set up just before. Arguments go in as a JSON array string;
 * answers come back as Kotlin values, with JSON numbers as Double, objects as maps and arrays as
 * lists. Several checks change the shadow state and call again, showing that the answer follows
 * it.
 */
package com.dorridor.iam.device

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Process
import android.provider.Settings
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class SmallReadersTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val host = (app as ReactApplication).reactHost as ExpoHost
  /**
   * For example call("queryUsageEvents", 0, 5_000) sends [0,5000].
   */
  private fun call(fn: String, vararg args: Any?) = host.call("IamNative", fn, JSONArray(args.toList()).toString())

  /** hasUsageAccess follows the app-op, else the grant; queryUsageEvents keeps the listed types; launcherApps. */
  @Test fun usageReaders() {
    val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
    // Sets the usage app-op to mode, then asks the bridge.
    fun access(mode: Int): Boolean {
      ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
      return call("hasUsageAccess") as Boolean
    }
    // Without the permission, only MODE_ALLOWED reads as access.
    assertEquals(listOf(false, true, false), listOf(AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_DEFAULT).map(::access))
    shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS)
    // Once the permission is granted, MODE_DEFAULT reads as access.
    assertTrue(access(AppOpsManager.MODE_DEFAULT))

    val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    // Three events at 1, 2 and 9 seconds, of types 1, 7 and 2.
    for ((at, type) in listOf(1_000L to 1, 2_000L to 7, 9_000L to 2)) usage.addEvent("com.a", at, type)
    // The window 0 to 5000 drops the 9000 event and type 7 is dropped too; only the type 1 event
    // remains, with its time as 1000.0.
    assertEquals(listOf(mapOf("t" to 1000.0, "type" to 1, "pkg" to "com.a")), call("queryUsageEvents", 0, 5_000))

    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // Two entries for one package and one for this app itself.
    for ((pkg, label) in listOf("com.x" to "X", "com.x" to "X two", app.packageName to "iam")) {
      shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        nonLocalizedLabel = label
      })
    }
    // The package appears once, with its first label, and this app is left out.
    assertEquals(listOf(mapOf("pkg" to "com.x", "label" to "X")), call("launcherApps"))
  }

  /** The Wi-Fi name needs fine location and loses its quotes; exactAlarms; copyText; contacts need the grant. */
  @Test fun deviceReaders() {
    val info: WifiInfo = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID("Home")
    shadowOf(info).setNetworkId(3)
    shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    // Without fine location the name is null.
    assertNull(call("wifiName"))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // With it granted, the bare name comes back.
    assertEquals("Home", call("wifiName"))

    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    // The ability to schedule exact alarms maps to "exact" or "inexact".
    assertEquals("inexact", call("exactAlarms"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals("exact", call("exactAlarms"))

    assertEquals(true, call("copyText", "+15550100"))
    // The copied text must be the first item of the primary clip.
    assertEquals("+15550100", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    // Without the contacts permission: an empty JSON array string, and null for a single contact.
    assertEquals("[]", call("contactsMatching", "Ana"))
    assertNull(call("contact", "k1"))
  }

  /** openExactAlarmSettings opens the exact-alarm screen for this app. */
  @Test fun exactAlarmSettingsOpenForThisApp() {
    assertEquals(true, call("openExactAlarmSettings"))
    val opened = shadowOf(app).nextStartedActivity
    // The screen opened carries the exact-alarm settings action and a package URI for this app.
    assertEquals(listOf(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package:${app.packageName}"), listOf(opened.action, opened.dataString))
  }

  /** appLabels skips what is not installed; no home, no install source; contacts need the grant; no activity, no hint. */
  @Test fun otherReaders() {
    // Only the installed package comes back as a key.
    assertEquals(setOf(app.packageName), (call("appLabels", listOf(app.packageName, "com.gone")) as Map<*, *>).keys)
    // In this environment homeApps is an empty list and packageSource is 0.
    assertEquals(listOf(emptyList<String>(), 0), listOf(call("homeApps"), call("packageSource")))
    // No number is found and the chat is not opened.
    assertEquals(listOf(null, false), listOf(call("findContactNumber", "Ana"), call("openWhatsAppChat", "Ana", "com.whatsapp")))
    assertNull(call("phoneNumberHint"))
  }
}
