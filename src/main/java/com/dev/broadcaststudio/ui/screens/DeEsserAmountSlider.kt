/*
 * Writes the slider value unchanged to deEsser, replacing the fixed 0.5 or 0 written by
 * DeEsserAmountToggle.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class DeEsserAmountSlider(private val settings: DspSettings) : Function1<Float, Unit> {
        override fun invoke(v: Float) { StudioCore.updateDsp(settings.copy(deEsser = v)) }
    }
