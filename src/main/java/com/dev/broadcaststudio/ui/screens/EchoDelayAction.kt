/*
 * Argument-free callback that applies a delay in milliseconds fixed when the object was built.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

/**
 * ms is captured once, so each instance always applies the same delay.
 */
internal class EchoDelayAction(private val settings: DspSettings, private val ms: Int) :
  () -> Unit {
  override fun invoke() {
    StudioCore.updateDsp(settings.copy(echoDelayMs = ms))
  }
}
