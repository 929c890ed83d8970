/*
 * Sends StudioCore.updateDsp a copy of the captured DSP settings with autoGain -3, autoLimit off
 * and autoLevel on.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class MixerDspGainNeg3(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(autoGain = -3.0f, autoLimit = false, autoLevel = true))
    }
}
