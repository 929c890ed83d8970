/*
 * Replaces one EQ band gain in a copy of the captured settings and applies the copy through
 * StudioCore.updateDsp.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

/** Sets the gain of one EQ band, padding the gain list to the EQ_BANDS count first. */
internal class EqBandGainUpdater(private val settings: DspSettings) : Function2<Int, Float, Unit> {
        override fun invoke(band: Int, gain: Float) {
            val g = settings.eqGains.toMutableList()
            while (g.size < DspSettings.EQ_BANDS.size) g.add(0f)
            // After padding, bands 0 through 9 always exist; a negative band or one past the end
            // of the list throws.
            g[band] = gain
            StudioCore.updateDsp(settings.copy(eqGains = g))
        }
    }
