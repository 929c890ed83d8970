/*
 * A one-argument callback that stores each new username text in the held state unchanged.
 */
package com.dev.broadcaststudio.ui.screens

private class UsernameInputAction(
    private val usernameState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        usernameState.value = it
    }
}
