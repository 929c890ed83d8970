/*
 * Creates a playlist named by newName's current value, then empties newName and sets showCreate to
 * false.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dev.broadcaststudio.StudioCore

internal class LibraryScreenCreatePlaylistAction(
    private val context: Context,
    private val newName: MutableState<String>,
    private val showCreate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        StudioCore.createPlaylist(context, newName.value)
        // The reset comes after the call, which has already read newName.value.
        newName.value = ""
        showCreate.value = false
    }
}
