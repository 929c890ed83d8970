package com.dev.broadcaststudio.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class ImportBackupAction(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    override fun invoke() {
        importLauncher.launch(arrayOf("application/json", "*/*"))
    }
}
