/*
 * Starts the play-log export by launching with a suggested CSV file name. The chosen Uri, which
 * may be null, arrives through the launcher's own result callback.
 */
package com.dev.broadcaststudio.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class PlaylogExportAction(
    private val playlogLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        playlogLauncher.launch("broadcast-studio-playlog.csv")
    }
}
