/*
 * Looks up a named EQ curve in DspSettings.PRESETS and sends the captured settings with that curve
 * as eqGains.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class EqPresetAction(private val name: String, private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        // An unknown name finds nothing, so updateDsp is not called.
        DspSettings.PRESETS[this.name]?.run {
            StudioCore.updateDsp(s.copy(eqGains = this))
        }
    }
}
