/*
 * Parses a bitrate field by keeping only its digits, so "128 kbps" becomes 128. A digit run too
 * large for Int keeps the current value.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

private class BitrateInputChanged(
    private val bitrate: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(raw: String) {
        // Non-numeric input keeps the current bitrate
        bitrate.value = raw.filter { it.isDigit() }.toIntOrNull() ?: bitrate.value
    }
}
