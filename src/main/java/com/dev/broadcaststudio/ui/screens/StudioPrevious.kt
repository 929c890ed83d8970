/*
 * Callback that forwards a press to StudioCore.previous, passing the captured Context along.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class StudioPrevious(private val context: Context) : () -> Unit {
  override fun invoke() {
    StudioCore.previous(context)
  }
}
