/*
 * Draws one track as a row with its title and artist on the left and an add button on the right.
 * The drawing function is an invoke operator on LazyItemScope, so a list item body can call the
 * instance with an index. Every row built by one instance shares the same context and selected
 * playlist. TrackOnClick builds the click handler from those two values and the row's track.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Playlist
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.theme.NeonCyan
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary

class TrackRowItem(
    private val items: List<Track>,
    private val context: Context,
    private val selected: Playlist,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val track = items[index]
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the text column all width the button leaves free, so one-line
            // titles are cut off rather than pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(track.title, color = TextPrimary, fontSize = 13.sp, maxLines = 1)
                Text(track.artist, color = TextMuted, fontSize = 10.sp, maxLines = 1)
            }
            IconButton(onClick = TrackOnClick(context, selected, track)) {
                Icon(painterResource(R.drawable.ic_add), "추가", tint = NeonCyan)
            }
        }
    }
}

/** Adds the row's track to the selected playlist. */
private class TrackOnClick(
    private val context: Context,
    private val selected: Playlist,
    private val track: Track,
) : () -> Unit {
    override fun invoke() = StudioCore.addTrackToPlaylist(context, selected.id, track)
}
