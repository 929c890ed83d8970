/*
 * A one-argument callback that stores each new mount text in the held state unchanged.
 */
package com.dev.broadcaststudio.ui.screens

private class MountInputAction(
    private val mountState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        mountState.value = it
    }
}
