/*
 * Binds one track to a no-argument callback, and running it overwrites the shared nullable state
 * with that track, replacing any earlier selection.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

import com.dev.broadcaststudio.data.Track

// Selects the track for which the "add to" dialog is shown.
internal class SetAddToTrackAction(
    private val track: Track,
    private val addToTrackState: MutableState<Track?>,
) : () -> Unit {
    override fun invoke() {
        addToTrackState.value = track
    }
}
