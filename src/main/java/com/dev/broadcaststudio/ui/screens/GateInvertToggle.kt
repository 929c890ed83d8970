/*
 * Flips gateEnabled relative to the settings captured at construction, so repeated calls on one
 * instance keep applying the same flipped value.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

/** Toggles the noise gate. */
internal class GateInvertToggle(private val settings: DspSettings) : Function0<Unit> {
        override fun invoke() {
            StudioCore.updateDsp(settings.copy(gateEnabled = !settings.gateEnabled))
        }
    }
