/*
 * A no-argument callback that flips the held show-password flag between true and false on each
 * call.
 */
package com.dev.broadcaststudio.ui.screens

private class TogglePasswordAction(
    private val showPasswordState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showPasswordState.value = !showPasswordState.value
    }
}
