/*
 * Sets vocalRemover to the opposite of its value in the captured settings, so every call on one
 * instance applies that same result.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

/** Toggles the vocal remover. */
internal class VocalRemoverInvertAction(private val settings: DspSettings) : Function0<Unit> {
        override fun invoke() {
            StudioCore.updateDsp(settings.copy(vocalRemover = !settings.vocalRemover))
        }
    }
