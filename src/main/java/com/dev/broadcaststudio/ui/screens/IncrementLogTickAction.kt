/*
 * Each call raises the held Compose integer state by one, and anything reading that state sees the
 * new count.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableIntState

private class IncrementLogTickAction(
    private val logTickState: MutableIntState
) : () -> Unit {
    override operator fun invoke() {
        logTickState.intValue = logTickState.intValue + 1
    }
}
