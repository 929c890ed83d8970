/*
 * Maps a format option to the shared flag, which is true only for exactly "MP3" and false for any
 * other label.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

private class UseMp3Changed(
    private val useMp3: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(value: String) {
        useMp3.value = value == "MP3"
    }
}
