/*
 * Writes the slider value to trebleDb without scaling, unlike the bass and mid sliders, and
 * applies the copy.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class TrebleDbSlider(private val settings: DspSettings) : Function1<Float, Unit> {
        override fun invoke(v: Float) { StudioCore.updateDsp(settings.copy(trebleDb = v)) }
    }
