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

  /** hasUsageAccess follows the app-op, else the grant; queryUsageEvents keeps the listed types; launcherApps. */
  @Test fun usageReaders() {
    val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
    fun access(mode: Int): Boolean {
      ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
      return UsageReader.hasUsageAccess(app)
    }
    assertEquals(listOf(false, true, false), listOf(AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_DEFAULT).map(::access))
    shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS)
    assertTrue(access(AppOpsManager.MODE_DEFAULT))

    val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    for ((at, type) in listOf(1_000L to 1, 2_000L to 7, 9_000L to 2)) usage.addEvent("com.a", at, type)
    assertEquals(listOf(mapOf("t" to 1000.0, "type" to 1, "pkg" to "com.a")), UsageReader.query(app, 0L, 5_000L))

    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    for ((pkg, label) in listOf("com.x" to "X", "com.x" to "X two", app.packageName to "iam")) {
      shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        nonLocalizedLabel = label
      })
    }
    assertEquals(listOf(mapOf("pkg" to "com.x", "label" to "X")), UsageReader.launcherApps(app))
  }

  /** The Wi-Fi name needs fine location and loses its quotes; exactAlarms; copyText; contacts need the grant. */
  @Test fun deviceReaders() {
    val info: WifiInfo = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID("Home")
    shadowOf(info).setNetworkId(3)
    shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    assertNull(WifiName.current(app))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    assertEquals("Home", WifiName.current(app))

    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertEquals("inexact", ExactAlarms.state(app))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals("exact", ExactAlarms.state(app))

    assertTrue(ContactsLookup.copy(app, "+15550100"))
    assertEquals("+15550100", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    assertEquals("[]", ContactsLookup.matching(app, "Ana"))
    assertNull(ContactsLookup.contact(app, "k1"))
  }
}
