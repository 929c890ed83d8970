/*
 * Flips the shared Compose state that decides whether pads are shown.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class MixerPadsToggle(private val showPads: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showPads.value = !showPads.value
  }
}
