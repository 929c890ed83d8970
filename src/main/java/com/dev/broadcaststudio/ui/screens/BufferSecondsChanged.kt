/*
 * Turns a buffer-length option label into whole seconds and stores it through StudioCore. If the
 * trimmed label is not an integer, the value stored is 2.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

private class BufferSecondsChanged(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(seconds: String) {
        // The option label ends with a one-character suffix that is dropped before parsing
        StudioCore.setBufferSeconds(context, seconds.dropLast(1).toIntOrNull() ?: 2)
    }
}
