/*
 * A one-argument callback that stores each new host string in the held state unchanged.
 */
package com.dev.broadcaststudio.ui.screens

private class HostInputAction(
    private val hostState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        hostState.value = it
    }
}
