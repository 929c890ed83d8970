/*
 * Flips the shared mic mute flag first, then calls pushMixer with the new value.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

internal object StudioMicToggle : () -> Unit {
  override fun invoke() {
    StudioCore.micMuted.value = !StudioCore.micMuted.value
    StudioCore.pushMixer()
  }
}
