/*
 * Callback that forwards a press to StudioCore.playOrPause, using the captured Context for the
 * call.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class StudioPlayOrPause(private val context: Context) : () -> Unit {
  override fun invoke() {
    StudioCore.playOrPause(context)
  }
}
