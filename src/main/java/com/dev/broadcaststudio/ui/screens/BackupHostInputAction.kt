/*
 * Text-change callback for the backup host that stores the new text and at once sends StudioCore
 * that host with the current port.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

private class BackupHostInputAction(
    private val context: Context,
    private val backupHostState: androidx.compose.runtime.MutableState<String>,
    private val backupPortState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        backupHostState.value = it
        val backupPort = backupPortState.value.toIntOrNull()
        // An empty or non-numeric port text parses to null, and that is sent as 0.
        StudioCore.setBackupServer(context, it, backupPort ?: 0)
    }
}
