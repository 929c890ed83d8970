/*
 * Converts a slider value to bass gain in dB and applies it; for example, 0.5 becomes 6 dB and 1.0
 * becomes 12 dB.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class BassDbSlider(private val settings: DspSettings) : Function1<Float, Unit> {
        // scale the slider value by 12 to get dB
        override fun invoke(v: Float) { StudioCore.updateDsp(settings.copy(bassBoost = v * 12f)) }
    }
