/*
 * Passes the slider value unchanged as duckDepth in a copy of the captured settings, then applies
 * that copy.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class DuckAmountSlider(private val settings: DspSettings) : Function1<Float, Unit> {
        override fun invoke(v: Float) { StudioCore.updateDsp(settings.copy(duckDepth = v)) }
    }
