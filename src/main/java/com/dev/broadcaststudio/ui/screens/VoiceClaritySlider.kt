/*
 * Slider callback that sends a copy of the captured settings with only voiceClarity (the presence
 * drive) replaced by the new value.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class VoiceClaritySlider(private val settings: DspSettings) : (Float) -> Unit {
  override fun invoke(clarity: Float) {
    StudioCore.updateDsp(settings.copy(voiceClarity = clarity))
  }
}
