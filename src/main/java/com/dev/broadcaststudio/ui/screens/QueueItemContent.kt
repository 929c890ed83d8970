/*
 * Renders one row of a lazy list of tracks: a play button, the track's title, its artist with
 * formatted duration, and a remove button. Its invoke operator is a composable function of
 * LazyItemScope and an index, so a lazy list's item content can call it. Each row compares
 * its index with StudioCore.queueIndex to choose both its background and its title colour.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.theme.CardBgHigh
import com.dev.broadcaststudio.ui.theme.NeonCyan
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary

/**
 * items supplies the row's track by position. Both actions get context, and only the remove action
 * gets queue.
 */
class QueueItemContent(
    private val items: List<Track>,
    private val context: Context,
    private val queue: List<Track>
) {

    /**
     * scope is never read. index must be a valid position in items, or the lookup below throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val tr = items[index]
        // The row of the track that is currently playing is highlighted
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = if (index == StudioCore.queueIndex.value) CardBgHigh else Color.Transparent,
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The play and remove actions both get this row's index rather than the Track object,
            // so they act on a list position.
            IconButton(
                onClick = PlayIndexAction(
                    context = context,
                    index = index
                ),
                modifier = Modifier,
                content = { PlayIconContent(
                    index = index
                ).Content() }
            )
            // Weight 1 gives the text column all the width left after the two buttons, which
            // pushes the remove button to the row's end.
            Column(
                modifier = Modifier.weight(weight = 1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This uses the same queueIndex test as the background, so the matching row shows
                // NeonCyan text on CardBgHigh. maxLines = 1 keeps every row to a single title
                // line.
                Text(
                    text = tr.title,
                    color = if (index == StudioCore.queueIndex.value) NeonCyan else TextPrimary,
                    fontSize = 13.sp,
                    maxLines = 1
                )
                // StudioCore.formatTime turns durationMs into text, and a middle dot separates it
                // from the artist.
                Text(
                    text = tr.artist + " · " + StudioCore.formatTime(tr.durationMs),
                    color = TextMuted,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
            IconButton(
                onClick = RemoveQueueItemAction(
                    queue = queue,
                    index = index,
                    context = context
                ),
                content = RemoveIcon
            )
        }
    }
}

/** The remove button's icon on each queue row. */
private val RemoveIcon: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_delete), contentDescription = "Remove", tint = TextMuted)
}
