/*
 * Stores a new mic gain in StudioCore, then calls pushMixer once the value is set.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

internal object MicGainChanged : (Float) -> Unit {
    override fun invoke(it: Float) {
        StudioCore.micGain.value = it
        StudioCore.pushMixer()
    }
}
