/*
 * Draws the play icon for a single queue row, tinted to show whether that row is the one currently
 * playing.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.ui.theme.NeonCyan
import com.dev.broadcaststudio.ui.theme.TextMuted

internal class PlayIconContent(
    private val index: Int,
) {
    @Composable
    fun Content() {
        Icon(
            painter = painterResource(R.drawable.ic_play),
            contentDescription = "Play",
            // Highlight the entry that is currently playing
            tint = if (index == StudioCore.queueIndex.value) NeonCyan else TextMuted,
        )
    }
}
