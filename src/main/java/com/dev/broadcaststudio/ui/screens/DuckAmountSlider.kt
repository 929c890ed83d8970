/*
 * Passes the slider value unchanged as duckAmount in a copy of the captured settings, then applies
 * that copy.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings
import kotlin.jvm.functions.Function1

private class DuckAmountSlider(private val settings: DspSettings) : Function1<Float, Unit> {
        override fun invoke(v: Float) { StudioCore.updateDsp(settings.copy(duckAmount = v)) }
    }
