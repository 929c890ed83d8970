/*
 * Rebuilds the captured DSP settings with a flat EQ and sends them to StudioCore.updateDsp. The
 * settings are sent whether or not any band changed.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class MixerDspResetEq(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    // Flattens all ten EQ bands when any band is non-zero
    fun update() {
        // An all-zero list is passed through as is; otherwise the result is always ten zeros,
        // whatever the old length, so a five-band list becomes ten bands.
        StudioCore.updateDsp(s.copy(eqGains = if (s.eqGains.any<Float>(object : Function1<Float, Boolean> {
            override fun invoke(it: Float): Boolean {
                return it != 0.0f
            }
        })) List<Float>(10, object : Function1<Int, Float> {
            override fun invoke(p1: Int): Float {
                return 0.0f
            }
        }) else s.eqGains))
    }
}
