/*
 * Checks the quick-settings tile for the capture button. Its state follows CaptureStore.on, a tap
 * flips that switch and starts CaptureButtonService, and JS can offer the tile to the status bar.
 * The offer test replaces StatusBarManager's mService with a proxy, so the add-tile callback is
 * answered during the request and the promise settles once the main looper idles.
 */
package com.dorridor.iam.device

import android.app.StatusBarManager
import android.content.Context
import android.os.Looper
import android.service.quicksettings.Tile
import com.android.internal.statusbar.IAddTileResultCallback
import com.android.internal.statusbar.IStatusBarService
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import expo.modules.HostReport
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CaptureTileServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() { HostReport.clear() }

    @Test
    fun theTileIsActiveWhileTheButtonIsOn() {
        val tile = Robolectric.buildService(CaptureTileService::class.java).create().get()
        tile.onStartListening()
        // The tile reads the switch in onStartListening, so the method is called again after setOn
        // to pick up the change.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        CaptureStore.setOn(ctx, true)
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }

    @Test
    fun aTapSwitchesTheButton() {
        val tile = Robolectric.buildService(CaptureTileService::class.java).create().get()
        // With the overlay permission granted, the first tap turns the button on and starts its
        // service, and the second tap turns it off.
        ShadowSettings.setCanDrawOverlays(true)
        tile.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(CaptureButtonService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(false, CaptureStore.on(ctx))
    }

    // Robolectric's status bar never answers the offer: a stand-in service answers "added".
    @Test
    fun jsOfferOfTheTileResolvesTheSystemsAnswer() {
        // The proxy answers requestAddTile by calling the callback at argument index 4 with
        // TILE_ADDED; every other method returns null.
        ReflectionHelpers.setField(ctx.getSystemService(StatusBarManager::class.java), "mService",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IStatusBarService::class.java)) { _, m, args ->
                if (m.name == "requestAddTile") (args[4] as IAddTileResultCallback).onTileRequest(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED)
                null
            })
        val host = (ctx as ReactApplication).reactHost as ExpoHost
        // The call answers Pending at once; idling the main looper lets the promise resolve with
        // added.
        assertEquals(ExpoHost.Pending, host.call("IamNative", "offerCaptureTile"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("promise IamNative.offerCaptureTile \"added\""), HostReport.entries.filter { it.kind == "promise" }.map { it.toString() })
    }
}
