package com.dorridor.iam.device

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** The quick-settings tile for the capture button; active while the button is on. */
class CaptureTileService : TileService() {

    override fun onStartListening() {
        show()
    }

    /** A tap switches the button, as JS's setCaptureButton does: on only if its service starts. */
    override fun onClick() {
        CaptureButtonService.setOn(this, !CaptureStore.on(this))
        show()
    }

    private fun show() {
        val tile = qsTile ?: return
        tile.state = if (CaptureStore.on(this)) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    companion object {
        /**
         * Asks the system to add the tile (API 33+); [done] gets "added", "already", "not_added" or
         * "error" from StatusBarManager's result. Below API 33, or when the request cannot be made,
         * it gets "unavailable" at once.
         */
        fun offer(context: Context, done: (String) -> Unit) {
            val bar = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.getSystemService(StatusBarManager::class.java) else null
            if (bar == null) return done("unavailable")
            try {
                bar.requestAddTileService(
                    ComponentName(context, CaptureTileService::class.java),
                    context.getString(R.string.iam_capture_tile_label),
                    Icon.createWithResource(context, R.drawable.iam_tile_capture),
                    context.mainExecutor,
                ) {
                    done(when (it) {
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "added"
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "already"
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "not_added"
                        else -> "error"
                    })
                }
            } catch (_: Exception) {
                done("unavailable")
            }
        }
    }
}
