/*
 * Rebuilds the captured DSP settings with a flat EQ and sends them to StudioCore.updateDsp. The
 * settings are sent whether or not any band changed.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class EqResetAction(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    // Flattens all ten EQ bands when any band is non-zero
    fun update() {
        // An all-zero list is passed through as is; otherwise the result is always ten zeros,
        // whatever the old length, so a five-band list becomes ten bands.
        StudioCore.updateDsp(s.copy(eqGains = if (s.eqGains.any { it != 0f }) List(DspSettings.EQ_BANDS.size) { 0f } else s.eqGains))
    }
}
