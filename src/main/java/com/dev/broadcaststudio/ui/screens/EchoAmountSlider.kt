/*
 * Slider callback that sends the captured settings again with only the echo amount replaced by
 * the new value.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class EchoAmountSlider(private val settings: DspSettings) : (Float) -> Unit {
  override fun invoke(amount: Float) {
    StudioCore.updateDsp(settings.copy(echo = amount))
  }
}
