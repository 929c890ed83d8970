/*
 * Takes a string choice and sends StudioCore.updateDsp the captured settings with robot
 * updated.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class RobotOnOffChoice(private val s: DspSettings) : (String) -> Unit {
    override fun invoke(v: String) {
        // Only the exact text "On" enables it; "on" or anything else disables.
        StudioCore.updateDsp(s.copy(robot = v == "On"))
    }
}
