/*
 * Zero-argument function object that only sets the shared showCreate state to false.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class LibraryScreenDismissCreateAction(
    private val showCreate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreate.value = false
    }
}
