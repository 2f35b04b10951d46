package com.dorridor.iam.band

import android.companion.CompanionDeviceService
import android.companion.DevicePresenceEvent

/**
 * The system tells us when the paired band comes into range, even while the app
 * is killed. We only act on arrival, starting the band service if it is switched on.
 */
class BandPresenceService : CompanionDeviceService() {

    @Suppress("DEPRECATION") // onDevicePresenceEvent is API 36; this path covers the rest
    override fun onDeviceAppeared(address: String) {
        if (BandStore.on(this)) BandService.start(this)
    }

    /**
     * Only BLE appearance starts the service; other presence events are ignored, as is any arrival
     * while the band is switched off.
     */
    override fun onDevicePresenceEvent(event: DevicePresenceEvent) {
        if (event.event == DevicePresenceEvent.EVENT_BLE_APPEARED && BandStore.on(this)) BandService.start(this)
    }
}
