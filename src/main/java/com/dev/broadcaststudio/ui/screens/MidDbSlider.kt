/*
 * Converts a slider value to mid gain in dB and applies it; for example, 0.5 gives 0 dB and 0.25
 * gives -6 dB.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class MidDbSlider(private val settings: DspSettings) : Function1<Float, Unit> {
        // maps 0f..1f to -12..12 dB
        override fun invoke(v: Float) { StudioCore.updateDsp(settings.copy(midDb = (v * 24f) - 12f)) }
    }
