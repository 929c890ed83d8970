/*
 * Sends StudioCore.updateDsp a copy of the captured DSP settings with pitchSemitones 0,
 * limiterOn off and voicePolish on.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class PitchPolishedAction(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(pitchSemitones = 0.0f, limiterOn = false, voicePolish = true))
    }
}
