/*
 * Starts the backup export by launching with a suggested file name. The chosen Uri, which may be
 * null, arrives through the launcher's own result callback.
 */
package com.dev.broadcaststudio.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class ExportBackupAction(
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        exportLauncher.launch("broadcast-studio-backup.json")
    }
}
