/*
 * Checks that a click on the Quick Settings tile opens the quick log sheet when the device is
 * unlocked and the locked log card when it is locked. The system's hidden IQSService is replaced
 * through reflection by a dynamic proxy that records each PendingIntent passed to startActivity,
 * so the test reads which activity each click would open.
 */
package com.dorridor.iam.device

import android.app.PendingIntent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class RecordTileServiceTest {
  @Test
  fun theTileOpensQuickLogOrTheLockedCard() {
    val tile = Robolectric.buildService(RecordTileService::class.java).create().get()
    // The system's Quick Settings service, which the tile hands its activity to.
    val started = mutableListOf<PendingIntent>()
    // The interface is hidden, so it is loaded by name.
    val qs = Class.forName("android.service.quicksettings.IQSService")
    val system = Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, m, args ->
      if (m.name == "startActivity") started += args[1] as PendingIntent
      null
    }
    // Both the service and its Tile keep the system service in a private mService field; both
    // point at the proxy.
    TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, system)
    Tile::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile.qsTile, system)

    tile.onStartListening()
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    tile.onClick()
    val open = shadowOf(started.single()).savedIntent
    assertEquals(QuickLogActivity::class.java.name, open.component?.className)
    // The opened intent must carry the tile as its source.
    assertEquals(QuickLogActivity.SOURCE_TILE, QuickLogActivity.sourceOf(open))
    // Locked, a click must open the locked card instead.
    shadowOf(tile).setLocked(true)
    tile.onClick()
    assertEquals(LockedLogActivity::class.java.name, shadowOf(started.last()).savedIntent.component?.className)
  }
}
