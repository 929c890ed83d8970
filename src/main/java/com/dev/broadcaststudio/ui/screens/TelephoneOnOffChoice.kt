/*
 * Takes a string choice and sends StudioCore.updateDsp the captured settings with telephone
 * updated.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class TelephoneOnOffChoice(private val s: DspSettings) : (String) -> Unit {
    override fun invoke(v: String) {
        // Only the exact text "On" enables it.
        StudioCore.updateDsp(s.copy(telephone = v == "On"))
    }
}
