/*
 * Takes a string choice and sends StudioCore.updateDsp the captured settings with duckEnabled
 * updated.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class DuckOnOffChoice(private val s: DspSettings) : (String) -> Unit {
    override fun invoke(v: String) {
        // Only the exact text "On" enables it.
        StudioCore.updateDsp(s.copy(duckEnabled = v == "On"))
    }
}
