/*
 * Sends StudioCore.updateDsp a copy of the captured DSP settings with pitchSemitones -3,
 * limiterOn off and voicePolish on.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class PitchDown3Action(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(pitchSemitones = -3.0f, limiterOn = false, voicePolish = true))
    }
}
