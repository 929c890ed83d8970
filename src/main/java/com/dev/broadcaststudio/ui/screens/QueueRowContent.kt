/*
 * Draws the queue header inside a lazy list item: a label with the track count, then one chip per
 * loop mode, followed by a small gap. The chip whose text equals StudioCore.loopMode is shown as
 * selected, and tapping a chip passes that mode and the context to SetLoopMode.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.components.PillChip
import com.dev.broadcaststudio.ui.components.SectionLabel

internal class QueueRowContent(
    val queue: List<Track>,
    val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // An empty queue still shows the header, as "Queue (0)".
            SectionLabel("Queue (${queue.size})")
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // These labels are also the values compared with loopMode, so each must match the
                // stored mode string exactly; if none matches, no chip is selected.
                listOf("OFF", "ONE", "ALL", "SHUFFLE").forEach { mode ->
                    PillChip(
                        label = mode,
                        selected = StudioCore.loopMode.value == mode,
                        onClick = SetLoopMode(
                            mode = mode,
                            context = context,
                        ),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
