/*
 * Drives the band feature under Robolectric: pairing through a shadowed CompanionDeviceManager,
 * BandService's GATT link through shadowed callbacks, and the IamBand module's status, takePackets
 * journal and switches. setUp forgets any band and clears started services and host reports,
 * because the band objects outlive a test. The helpers build on each other: pair() makes the
 * association, linkUp() adds the connect permission, starts the service from the intent pairing
 * produced and connects GATT, and packet() feeds a notification on the audio or event
 * characteristic.
 */
package com.dorridor.iam.band

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.dorridor.iam.MainActivity
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import expo.modules.HostReport
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class BandTest {
  /**
   * pair() registers this address lower-cased, yet the first test expects presence to be observed
   * in this upper-case form.
   */
  private val address = "AA:BB:CC:DD:EE:FF"
  private lateinit var app: Application
  private lateinit var host: ExpoHost
  private lateinit var activity: MainActivity
  private val main = shadowOf(Looper.getMainLooper())
  /**
   * A getter, not a stored value, because app is only set in setUp; an initializer would run
   * before it and fail.
   */
  private val cdm get() = shadowOf(app.getSystemService(CompanionDeviceManager::class.java))

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.idle()
    host = (app as ReactApplication).reactHost as ExpoHost
    // Forget runs before the clears below, so whatever it starts or reports is wiped too.
    host.call("IamBand", "forget") // the band objects outlive a test
    BandStore.setConnected(app, false)
    shadowOf(app).clearStartedServices()
    HostReport.clear()
  }

  private fun status() = JSONObject(host.call("IamBand", "status") as String)

  /** The system chooser picks the band: the association is made and reported. */
  private fun pair() {
    // choose answers Pending: its result comes later, from the association callback or the
    // activity result.
    assertEquals(ExpoHost.Pending, host.call("IamBand", "choose"))
    val info = AssociationInfoBuilder.newBuilder().setId(42).setDeviceMacAddress(address.lowercase())
        .setDisplayName("IAm Band").build()
    cdm.addAssociation(info)
    // Calling the captured callback by hand stands in for the system chooser's answer.
    cdm.lastAssociationCallback.onAssociationCreated(info)
  }

  /**
   * Draining nextStartedService until null keeps the newest BandService intent; since the queue is
   * emptied, a later call sees only services started after this one.
   */
  private fun startedService(): Intent? =
      generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.component?.className == BandService::class.java.name }

  /**
   * Each notify characteristic gets the standard Client Characteristic Configuration descriptor,
   * 0x2902, where the service writes its enable value.
   */
  private val gattService = BluetoothGattService(BandService.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
    for (uuid in listOf(BandService.AUDIO, BandService.EVENT)) {
      addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
      })
    }
  }

  private fun characteristic(uuid: UUID) = gattService.getCharacteristic(uuid)

  /** Pairs, starts the service as the pairing asked and brings the link up through its GATT callbacks. */
  private fun linkUp(): Pair<ServiceController<BandService>, BluetoothGatt> {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    pair()
    val service = Robolectric.buildService(BandService::class.java, startedService()).create().startCommand(0, 1)
    val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
    // single() also checks that the service opened exactly one GATT connection.
    val gatt = shadowOf(device).bluetoothGatts.single()
    // Added before the connected callback, so discovery finds the service and its characteristics.
    shadowOf(gatt).addDiscoverableService(gattService)
    shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    main.idle()
    return service to gatt
  }

  /**
   * Int varargs let values above 127 be written; toByte wraps them, so 0xB4 becomes -76.
   */
  private fun packet(gatt: BluetoothGatt, uuid: UUID, vararg bytes: Int) =
      shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic(uuid), ByteArray(bytes.size) { bytes[it].toByte() })

  @Test
  fun choosingTheBandStoresItObservesItAndStartsTheService() {
    pair()
    // The detail is JSON, so the string carries its quotes.
    assertEquals("\"chosen\"", HostReport.entries.single { it.target == "IamBand.choose" }.detail)
    val filter = cdm.lastAssociationRequest.deviceFilters.single() as BluetoothLeDeviceFilter
    assertEquals(BandService.SERVICE, filter.scanFilter.serviceUuid?.uuid)
    val status = status()
    assertTrue(status.getBoolean("on") && status.getBoolean("chosen"))
    assertEquals("IAm Band", status.getString("name"))
    assertEquals(address, cdm.lastObservingDevicePresenceDeviceAddress)
    assertTrue(startedService() != null)
  }

  @Test
  fun aLaterChooseCancelsTheEarlierAndTheChooserCanCancel() {
    host.call("IamBand", "choose")
    host.call("IamBand", "choose")
    // onActivityResult is protected, hence reflection. The second choose has already cancelled the
    // first; this result cancels the second, giving two "cancelled" reports.
    ReflectionHelpers.callInstanceMethod<Unit>(activity, "onActivityResult", from(Int::class.java, BandPairing.REQUEST_CODE),
        from(Int::class.java, Activity.RESULT_CANCELED), from(Intent::class.java, null))
    assertEquals(listOf("\"cancelled\"", "\"cancelled\""), HostReport.entries.filter { it.target == "IamBand.choose" }.map { it.detail })
    assertFalse(status().getBoolean("chosen"))
  }

  @Test
  fun theLinkSubscribesAndJournalsAudio() {
    val (service, gatt) = linkUp()
    assertEquals("Band not in reach", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
    for (uuid in listOf(BandService.AUDIO, BandService.EVENT)) {
      // The enable value on both descriptors shows the link subscribed to each characteristic.
      assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic(uuid).descriptors.single().value)
    }
    assertTrue(status().getBoolean("connected"))
    assertTrue(HostReport.entries.any { it.target == "IamBand.onBandState" })
    packet(gatt, BandService.AUDIO, 1, 2, 3)
    // Journal lines: a "c" line for the connect, then the audio packet base64-encoded, bytes 1, 2,
    // 3 giving "AQID".
    val lines = (host.call("IamBand", "takePackets") as String).lines()
    assertTrue(lines[0].startsWith("c "))
    assertTrue(lines[1].matches(Regex("a \\d+ AQID")))
    // The take drained the journal, so the next one is empty.
    assertEquals("", host.call("IamBand", "takePackets"))

    shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED)
    main.idle()
    assertFalse(status().getBoolean("connected"))
    // The disconnect adds a "d" line to the journal.
    assertTrue((host.call("IamBand", "takePackets") as String).startsWith("d "))
  }

  @Test
  fun aPulseEventSetsWornAndSteady() {
    val (_, gatt) = linkUp()
    // Only the last byte differs between these two events, and with it only steady changes.
    packet(gatt, BandService.EVENT, 0x10, 0x01, 0xB4)
    assertTrue(status().getBoolean("worn") && status().getBoolean("steady"))
    packet(gatt, BandService.EVENT, 0x10, 0x01, 0x00)
    assertTrue(status().getBoolean("worn") && !status().getBoolean("steady"))
  }

  @Test
  fun readingsAreJournaledOnlyWhenOnAndAStopHandsOff() {
    val (_, gatt) = linkUp()
    // Drains the connect line, so the empty checks below concern readings alone.
    host.call("IamBand", "takePackets")
    packet(gatt, BandService.EVENT, 0x03, 7)
    // Readings are off, so the event is not journaled.
    assertEquals("", host.call("IamBand", "takePackets"))
    host.call("IamBand", "setReadings", "[true]")
    packet(gatt, BandService.EVENT, 0x03, 7)
    // With readings on, bytes 3, 7 come out base64 as "Awc=".
    assertTrue((host.call("IamBand", "takePackets") as String).matches(Regex("e \\d+ Awc=\n")))

    HostReport.clear()
    packet(gatt, BandService.EVENT, 0x01)
    // Events between START and STOP wait, and no lines appear yet.
    assertEquals("", host.call("IamBand", "takePackets")) // inside a START…STOP bracket
    packet(gatt, BandService.EVENT, 0x02)
    assertEquals(1, HostReport.entries.count { it.target == "IamBand.onBandPackets" })
    // The STOP releases both bracket events together, under one onBandPackets report.
    assertEquals(2, (host.call("IamBand", "takePackets") as String).lines().count { it.startsWith("e ") })
  }

  @Test
  fun forgetClearsEverything() {
    val (service, gatt) = linkUp()
    packet(gatt, BandService.AUDIO, 1, 2, 3)
    host.call("IamBand", "forget")
    assertEquals(BandService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    // The stop request is only recorded by the shadow, so the test destroys the service itself.
    service.destroy()
    val status = status()
    assertFalse(status.getBoolean("on") || status.getBoolean("chosen") || status.getBoolean("connected"))
    assertTrue(status.isNull("name"))
    assertTrue(app.getSystemService(CompanionDeviceManager::class.java)!!.myAssociations.isEmpty())
    assertEquals("", host.call("IamBand", "takePackets"))
  }

  @Test
  fun presenceAndPowerStartTheServiceOnlyWithABandSwitchedOn() {
    host.call("IamBand", "ensureRunning")
    host.call("IamBand", "setOn", "[true]")
    // The band is switched on but none is chosen: the started service stops itself.
    val noBand = Robolectric.buildService(BandService::class.java, startedService()).create().startCommand(0, 1).get()
    assertTrue(shadowOf(noBand).isStoppedBySelf)
    // The foreground start is still answered with startForeground, then the notice goes.
    assertTrue(shadowOf(noBand).lastForegroundNotificationId != 0)
    assertNull(shadowOf(noBand).lastForegroundNotification)
    // The earlier startedService() call drained the queue, so null means the stopped service
    // started nothing more.
    assertNull(startedService())

    pair()
    host.call("IamBand", "setOn", "[false]")
    // Clears starts caused by the switch itself, so only the presence callback's start can be
    // seen.
    shadowOf(app).clearStartedServices()
    val presence = Robolectric.buildService(BandPresenceService::class.java).create().get()
    presence.onDeviceAppeared(address)
    // A band that appears while switched off starts nothing.
    assertNull(startedService())
    host.call("IamBand", "setOn", "[true]")
    shadowOf(app).clearStartedServices()
    presence.onDeviceAppeared(address)
    assertTrue(startedService() != null)
  }
}
