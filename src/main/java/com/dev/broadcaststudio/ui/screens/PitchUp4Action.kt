/*
 * Sends StudioCore.updateDsp a copy of the captured settings with pitchSemitones 4 and
 * limiterOn on.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class PitchUp4Action(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        // voicePolish is not set, so it keeps its captured value.
        StudioCore.updateDsp(s.copy(pitchSemitones = 4.0f, limiterOn = true))
    }
}
