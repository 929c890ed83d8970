/*
 * Sends StudioCore.updateDsp a copy of the captured DSP settings with environment set to the
 * string "Off".
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class RoomOffAction(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(environment = "Off"))
    }
}
