/*
 * Stores a sample rate by keeping the label's digits, so "44100 Hz" gives 44100. No digits, or
 * overflow, falls back to 44100.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

private class SampleRateChanged(
    private val sampleRate: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(value: String) {
        sampleRate.value = value.filter { it.isDigit() }.toIntOrNull() ?: 44100
    }
}
