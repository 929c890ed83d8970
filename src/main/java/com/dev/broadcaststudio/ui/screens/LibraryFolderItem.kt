/*
 * Renders one lazy-list row that shows the chosen custom folder and an action to pick or clear it,
 * followed by a gap. The folder Uri is read from StudioCore.customFolder each time the row
 * composes. That one value sets both the label and which action is offered. Picking only starts
 * the supplied launcher, while clearing calls StudioCore directly.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.FolderLibrary
import com.dev.broadcaststudio.ui.theme.CardBgHigh
import com.dev.broadcaststudio.ui.theme.NeonCyan
import com.dev.broadcaststudio.ui.theme.TextPrimary

/**
 * Keeps the context, used for folder-name lookup and clearing, and the launcher that starts folder
 * picking.
 */
internal class LibraryFolderItem(
    private val context: Context,
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>
) {
    /**
     * The invoke operator lets an instance be called like a composable function, and with(scope)
     * runs the body with the LazyItemScope as receiver.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // ---- Custom folder row -------------------------------------------
        val customFolderUri   = StudioCore.customFolder.value
        // A null Uri falls back to the fixed label, otherwise FolderLibrary.folderName supplies
        // the display name.
        val customFolderLabel = customFolderUri
            ?.let { FolderLibrary.folderName(context, it) } ?: "No Custom Folder"

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(CardBgHigh, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label the remaining width so the action text stays visible, and
            // maxLines = 1 keeps long names to one line.
            Text(customFolderLabel, modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 12.sp, maxLines = 1)
            Text(
                if (customFolderUri == null) "Pick Folder" else "Clear",
                modifier = Modifier
                    .clickable {
                        // Branches on the Uri captured at composition, so "Pick Folder" always
                        // launches and "Clear" always clears.
                        if (customFolderUri == null) {
                            // Passes null as the launcher input, and any chosen folder comes back
                            // through the launcher rather than this row.
                            folderPicker.launch(null)
                        } else {
                            StudioCore.clearCustomFolder(context)
                        }
                    }
                    .padding(4.dp),
                color = NeonCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
        }

        // Separates this row from the next list content.
        Spacer(Modifier.height(10.dp))
    }
}
