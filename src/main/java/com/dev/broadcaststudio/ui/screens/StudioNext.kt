/*
 * Callback that forwards a press to StudioCore.next with the captured Context passed along.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class StudioNext(private val context: Context) : () -> Unit {
  override fun invoke() {
    StudioCore.next(context)
  }
}
