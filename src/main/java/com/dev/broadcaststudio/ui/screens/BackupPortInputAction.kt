/*
 * Text-change callback for the backup port that keeps only the digits, stores them, and sends
 * StudioCore the current host with that port.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

private class BackupPortInputAction(
    private val context: Context,
    private val backupPortState: androidx.compose.runtime.MutableState<String>,
    private val backupHostState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        // Typing "80a8" keeps "808".
        val digits = it.filter(Char::isDigit)
        backupPortState.value = digits
        val backupHost = backupHostState.value
        // An empty field gives null, and so does a digit run beyond Int range such as
        // "99999999999"; null is sent as 0.
        val backupPort = backupPortState.value.toIntOrNull()
        StudioCore.setBackupServer(context, backupHost, backupPort ?: 0)
    }
}
