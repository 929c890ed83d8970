/*
 * Maps a switch to deEsser. Turning it off writes 0, which drops any amount set earlier, and
 * turning it back on restores 0.5 rather than that earlier value.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

private class DeEsserAmountToggle(private val settings: DspSettings) : Function1<Boolean, Unit> {
        // The Switch only expresses on/off; default the amount to 0.5 when turned on.
        override fun invoke(on: Boolean) {
            StudioCore.updateDsp(settings.copy(deEsser = if (on) 0.5f else 0f))
        }
    }
