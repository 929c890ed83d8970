/*
 * Sends StudioCore.updateDsp a copy of the DSP settings captured at construction, with
 * pitchSemitones 0 and both limiterOn and voicePolish off.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class PitchNaturalAction(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(pitchSemitones = 0.0f, limiterOn = false, voicePolish = false))
    }
}
