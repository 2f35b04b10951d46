package com.dorridor.iam.device

import expo.modules.ExpoHost
import com.facebook.react.ReactApplication
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import expo.modules.HostReport
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPausedLooper

@RunWith(RobolectricTestRunner::class)
class WidgetSendTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    HostReport.clear()
    // Android names the app's process after its package; WorkManager runs work at once only there.
    app.applicationInfo.processName = app.packageName
    ShadowApplication.setProcessName(app.packageName)
    // Android creates the manifest's startup provider at launch, and it starts WorkManager.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorridor.iam.androidx-startup")
  }

  /** WorkManager is a process-wide instance: nothing of this test's may run in the next ones. */
  @After
  fun tearDown() {
    WorkManager.getInstance(app).cancelAllWork().result.get()
    WorkManagerImpl.setDelegate(null)
  }

  private fun state() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WidgetSend.WORK_NAME).get().single().state

  @Test
  fun laterEnqueuesTheWorkerWhichStartsTheJsTask() {
    ((app as ReactApplication).reactHost as ExpoHost).call("IamNative", "widgetSendLater", "[true]")
    assertEquals(WorkInfo.State.ENQUEUED, state())
    // The system tells a network callback about the network it is on; the shadow leaves it to us.
    val manager = app.getSystemService(ConnectivityManager::class.java)!!
    val cm = shadowOf(manager)
    val up = ShadowNetworkCapabilities.newInstance()
    shadowOf(up).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(up).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // WorkManager registers the callback and runs the worker on its own threads; the worker posts
    // the task to the main looper, whose poll returns as soon as that post lands.
    val main = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
    val deadline = System.currentTimeMillis() + 10_000
    while (HostReport.entries.none { it.kind == "task" } && System.currentTimeMillis() < deadline) {
      cm.networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, up) }
      main.poll(50)
      main.idle()
    }
    assertEquals(listOf("IamWidgetVoice"), HostReport.entries.filter { it.kind == "task" }.map { it.target })
  }
}
