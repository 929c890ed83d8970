/*
 * Sends StudioCore.updateDsp a copy of the captured DSP settings with autoGain 7 and both
 * autoLimit and autoLevel off.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class MixerDspGain7(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(autoGain = 7.0f, autoLimit = false, autoLevel = false))
    }
}
