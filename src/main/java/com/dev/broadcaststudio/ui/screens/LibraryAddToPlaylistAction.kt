/*
 * Callback that adds the target track to the given playlist through StudioCore, using the
 * playlist's id, then clears addToTrack.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dev.broadcaststudio.StudioCore

internal class LibraryAddToPlaylistAction(
    private val context: Context,
    private val pl: com.dev.broadcaststudio.data.Playlist,
    private val target: com.dev.broadcaststudio.data.Track,
    private val addToTrack: MutableState<com.dev.broadcaststudio.data.Track?>,
) : () -> Unit {
    override fun invoke() {
        StudioCore.addTrackToPlaylist(context, pl.id, target)
        // Runs only after the add call returns, so if it throws, the state still holds the track.
        addToTrack.value = null
    }
}
