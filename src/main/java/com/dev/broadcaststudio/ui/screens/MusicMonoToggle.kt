/*
 * Callback that sends the engine a copy of the captured DSP settings with only the musicMono flag
 * replaced.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.audio.DspSettings

internal class MusicMonoToggle(private val settings: DspSettings) : (Boolean) -> Unit {
  override fun invoke(mono: Boolean) {
    StudioCore.updateDsp(settings.copy(musicMono = mono))
  }
}
