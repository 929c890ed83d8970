/*
 * Switch callback that sets the echo amount from an on/off choice and keeps every other field of
 * the captured settings.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

/**
 * On true the echo amount becomes 0.35f; on false it becomes 0.0f.
 */
internal class EchoAmountToggle(private val settings: DspSettings) : (Boolean) -> Unit {
  override fun invoke(on: Boolean) {
    // Switching on applies a fixed starting amount; switching off zeroes it.
    StudioCore.updateDsp(settings.copy(echo = if (on) 0.35f else 0.0f))
  }
}
