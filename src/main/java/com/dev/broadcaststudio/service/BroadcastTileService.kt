/*
 * Quick Settings tile that starts or stops the broadcast through StudioCore and shows on-air as
 * active or inactive.
 */
package com.dev.broadcaststudio.service

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.dev.broadcaststudio.StudioCore

/**
 * Quick Settings tile — start/stop a broadcast from the notification shade without opening
 * the app. Reflects the live on-air state and routes through StudioCore.
 */
class BroadcastTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        refresh()
    }

    override fun onClick() {
        super.onClick()
        // A click may be what starts the process: load the saved server and state first.
        StudioCore.init(this)
        // The choice depends on onAir at click time; the refresh that follows shows whatever
        // StudioCore reports straight after the call.
        if (StudioCore.onAir.value) StudioCore.stopBroadcast(this)
        else StudioCore.startBroadcast(this)
        refresh()
    }

    private fun refresh() {
        // There is nothing to update unless the system has a tile bound.
        val t = qsTile ?: return
        t.state = if (StudioCore.onAir.value) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.label = "Broadcast Studio"
        t.updateTile()
    }
}
