/*
 * Sends StudioCore.updateDsp a copy of the DSP settings captured at construction, with autoGain 0
 * and both autoLimit and autoLevel off.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class MixerDspFlagOffA(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(autoGain = 0.0f, autoLimit = false, autoLevel = false))
    }
}
