/*
 * Text-change callback that writes each new value straight into the newName state holder.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class LibraryNewNameHandler(
    private val newName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newName.value = it
    }
}
