package com.dev.broadcaststudio.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchAdPicker(
    private val adPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        adPicker.launch(arrayOf("audio/*"))
    }
}
