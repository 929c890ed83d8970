/*
 * Sends StudioCore.updateDsp a copy of the captured DSP settings with pitchSemitones 7 and both
 * limiterOn and voicePolish off.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class PitchUp7Action(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(pitchSemitones = 7.0f, limiterOn = false, voicePolish = false))
    }
}
