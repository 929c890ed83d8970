/*
 * Text-change callback that copies each edited value into the search state holder.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class LibrarySearchHandler(
    private val search: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        search.value = it
    }
}
