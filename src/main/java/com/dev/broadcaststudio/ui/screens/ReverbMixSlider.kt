/*
 * Writes the slider value to reverb without scaling and applies the updated copy through
 * updateDsp.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class ReverbMixSlider(private val settings: DspSettings) : Function1<Float, Unit> {
        override fun invoke(v: Float) { StudioCore.updateDsp(settings.copy(reverb = v)) }
    }
