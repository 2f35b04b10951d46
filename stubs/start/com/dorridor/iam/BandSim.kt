// Part of the start of the stand-in host, written for this project: a simulated band for the start
// to pair with and connect to, over Robolectric's companion-device and Bluetooth shadows. After each
// call it does what the system and the band would: the chooser picks the band, the started services
// run ([Services]), and once the link is up the band sends an audio packet and a pulse
// report (worn, 72 bpm).
package com.dorridor.iam

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.companion.CompanionDeviceManager
import android.content.pm.PackageManager
import android.os.Looper
import com.dorridor.iam.band.BandService
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AssociationInfoBuilder

object BandSim {
  private const val ADDRESS = "5A:1B:00:00:00:01"
  private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  private var answered: CompanionDeviceManager.Callback? = null
  private val linked = mutableSetOf<BluetoothGatt>()

  /** The phone has BLE and companion-device setup, and the user allowed Bluetooth connections. */
  fun install(app: Application) {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
  }

  fun step(app: Application) {
    val cdm = shadowOf(app.getSystemService(CompanionDeviceManager::class.java))
    val chooser = cdm.lastAssociationCallback
    if (chooser != null && chooser !== answered) {
      answered = chooser
      val band = AssociationInfoBuilder.newBuilder().setId(1).setDeviceMacAddress(ADDRESS)
          .setDisplayName("IAm Band").build()
      cdm.addAssociation(band)
      chooser.onAssociationCreated(band)
    }
    Services.run()
    shadowOf(Looper.getMainLooper()).idle()
    val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(ADDRESS)
    for (gatt in shadowOf(device).bluetoothGatts.filter { linked.add(it) }) connect(gatt)
  }

  /** The band comes in reach: it serves its audio and event characteristics, then sends. */
  private fun connect(gatt: BluetoothGatt) {
    val served = BluetoothGattService(BandService.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    for (uuid in listOf(BandService.AUDIO, BandService.EVENT)) {
      served.addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
          .apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) })
    }
    val band = shadowOf(gatt)
    band.addDiscoverableService(served)
    band.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    shadowOf(Looper.getMainLooper()).idle()
    band.gattCallback.onCharacteristicChanged(gatt, served.getCharacteristic(BandService.AUDIO), byteArrayOf(1, 2, 3))
    band.gattCallback.onCharacteristicChanged(gatt, served.getCharacteristic(BandService.EVENT), byteArrayOf(0x10, 1, 72))
  }
}
