/*
 * Stores a new music gain in StudioCore, then calls pushMixer once the value is set.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

internal object MusicGainChanged : (Float) -> Unit {
    override fun invoke(it: Float) {
        StudioCore.musicGain.value = it
        StudioCore.pushMixer()
    }
}
