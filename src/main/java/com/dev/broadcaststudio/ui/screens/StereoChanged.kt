/*
 * Sets the shared stereo flag from a channel-count option. Only "2" means stereo, and any other
 * label gives false.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

private class StereoChanged(
    private val stereo: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(channel: String) {
        stereo.value = channel == "2"
    }
}
