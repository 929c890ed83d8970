/*
 * Writes the slider value unchanged to voiceLeveler, replacing the fixed 0.5 or 0 written by
 * VoiceLevelerToggle.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class VoiceLevelerSlider(private val settings: DspSettings) : Function1<Float, Unit> {
        override fun invoke(v: Float) { StudioCore.updateDsp(settings.copy(voiceLeveler = v)) }
    }
