/*
 * Sends StudioCore.updateDsp a copy of the captured settings with autoGain 4 and autoLimit on.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class MixerDspGain4(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        // autoLevel is not set, so it keeps its captured value.
        StudioCore.updateDsp(s.copy(autoGain = 4.0f, autoLimit = true))
    }
}
