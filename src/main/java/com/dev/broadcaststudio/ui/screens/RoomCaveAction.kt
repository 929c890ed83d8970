/*
 * Sends StudioCore.updateDsp a copy of the captured DSP settings with environment set to the
 * string "Cave".
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class RoomCaveAction(private val s: DspSettings) : () -> Unit {
    override fun invoke() {
        this.update()
    }

    fun update() {
        StudioCore.updateDsp(s.copy(environment = "Cave"))
    }
}
