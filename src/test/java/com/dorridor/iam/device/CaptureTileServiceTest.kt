package com.dorridor.iam.device

import android.content.Context
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaptureTileServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    // The offer itself waits on the system's answer, which Robolectric's status bar never gives.
    @Test
    fun theTileIsActiveWhileTheButtonIsOn() {
        val tile = Robolectric.buildService(CaptureTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        CaptureStore.setOn(ctx, true)
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }
}
