/*
 * Callback that sets StudioCore's loop mode, then saves the same string through Prefs so it
 * persists.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Prefs

internal class SetLoopMode(private val mode: String, private val context: Context) : () -> Unit {
    override fun invoke() {
        StudioCore.loopMode.value = this.mode
        Prefs.saveLoopMode(this.context, this.mode)
    }
}
