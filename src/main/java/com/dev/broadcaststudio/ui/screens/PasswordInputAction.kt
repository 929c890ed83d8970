/*
 * A one-argument callback that stores each new password text in the held state unchanged.
 */
package com.dev.broadcaststudio.ui.screens

private class PasswordInputAction(
    private val passwordState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        passwordState.value = it
    }
}
