/*
 * Slider callback that sends the captured settings again with only the gain replaced by the new
 * value.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class MixerDspGainUpdate(private val settings: DspSettings) : (Float) -> Unit {
  override fun invoke(gain: Float) {
    StudioCore.updateDsp(settings.copy(gain = gain))
  }
}
