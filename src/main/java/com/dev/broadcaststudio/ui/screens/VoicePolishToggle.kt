/*
 * Switch callback that applies a copy of the captured settings with voicePolish set to the
 * new switch state.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class VoicePolishToggle(private val settings: DspSettings) : Function1<Boolean, Unit> {
        override fun invoke(on: Boolean) { StudioCore.updateDsp(settings.copy(voicePolish = on)) }
    }
