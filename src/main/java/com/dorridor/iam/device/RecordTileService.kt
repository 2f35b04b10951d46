/*
 * Quick-settings tile whose tap opens one of two screens. When the device is unlocked, it opens
 * the recorder through QuickLogActivity with the tile as its source. When the device is locked,
 * API 35 and later open LockedLogActivity, while older versions wait for an unlock through
 * unlockAndRun. Each time the shade shows the tile, the tile is set back to inactive.
 */
package com.dorridor.iam.device

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Quick-settings tile; tapping it opens the recorder.
 */
class RecordTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        qsTile?.run {
            // The tile is set to inactive whenever it becomes visible, so it never shows an on
            // state between taps.
            state = Tile.STATE_INACTIVE
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        // When the device is locked, API 35+ opens the locked view; older
        // versions ask for an unlock first.
        if (isLocked) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                openLocked()
            } else {
                unlockAndRun { openRecorder() }
            }
            // Returning here keeps a locked tap from also reaching the openRecorder call below.
            return
        }
        openRecorder()
    }

    private fun openLocked() {
        val intent = LockedLogActivity.intent(this)
        // Request code 1 keeps this pending intent apart from the recorder's, which uses 0.
        startActivityAndCollapse(
            android.app.PendingIntent.getActivity(
                this,
                1,
                intent,
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
    }

    private fun openRecorder() {
        // From API 34 the tile starts activities through a pending intent.
        val intent = QuickLogActivity.intent(this, QuickLogActivity.SOURCE_TILE)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                android.app.PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
