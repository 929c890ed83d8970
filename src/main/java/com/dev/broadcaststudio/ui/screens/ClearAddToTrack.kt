/*
 * No-argument callback that sets the addToTrack state back to null, clearing the selected track.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearAddToTrack(
    private val addToTrack: MutableState<com.dev.broadcaststudio.data.Track?>,
) : () -> Unit {
    override fun invoke() {
        addToTrack.value = null
    }
}
