/*
 * A no-argument callback object that, when invoked, asks StudioCore to remove one track from one
 * playlist, passing the context and both ids.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Playlist
import com.dev.broadcaststudio.data.Track

internal class RemoveTrackFromPlaylist(
    private val context: Context,
    private val selected: Playlist,
    private val track: Track
) : () -> Unit {
    override fun invoke() = StudioCore.removeTrackFromPlaylist(this.context, this.selected.id, this.track.id)
}
