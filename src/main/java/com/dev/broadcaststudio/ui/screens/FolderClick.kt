/*
 * On click, a missing folder opens the folder picker with no starting location; an existing folder
 * is cleared through StudioCore instead.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

import com.dev.broadcaststudio.StudioCore

internal class FolderClick(
    private val context: Context,
    private val folder: String?,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
) : () -> Unit {
    override fun invoke() {
        if (folder == null) folderPicker.launch(null)
        else StudioCore.clearCustomFolder(context)
    }
}
