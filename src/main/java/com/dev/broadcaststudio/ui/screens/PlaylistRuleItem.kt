/*
 * Draws one playlist-schedule row inside a lazy list. It takes the schedule at the given index,
 * finds its playlist by id, and shows the playlist name, the start–end range, an ON/OFF chip and a
 * delete mark. The chip flips the rule's enabled flag and the mark removes the rule, both through
 * StudioCore by the rule's id.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Playlist
import com.dev.broadcaststudio.data.PlaylistSchedule
import com.dev.broadcaststudio.ui.components.PillChip
import com.dev.broadcaststudio.ui.theme.NeonAmber
import com.dev.broadcaststudio.ui.theme.NeonRed
import com.dev.broadcaststudio.ui.theme.TextPrimary

class PlaylistRuleItem(
    private val items: List<PlaylistSchedule>, 
    private val playlists: List<Playlist>,
    private val context: Context){
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val r = items[index]
        // A schedule can outlive the playlist it points to
        val playlist = playlists.firstOrNull { it.id == r.playlistId }
        // firstOrNull stops at the first playlist with a matching id, so duplicate ids show the
        // earlier one's name.
        val playlistName = playlist?.name ?: "Deleted playlist"

        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text column the leftover width, which pushes the chip and the
            // delete mark to the right edge.
            Column(Modifier.weight(1f)) {
                Text(playlistName, color = TextPrimary, fontSize = 13.sp, maxLines = 1)
                Text("${r.start} \u2013 ${r.end}", color = NeonAmber, fontSize = 10.sp)
            }
            // Both the label and the selected state follow r.enabled, so the chip shows the state
            // the schedule had when it was drawn.
            PillChip(
                label = if (r.enabled) "ON" else "OFF",
                selected = r.enabled,
                onClick = { StudioCore.setScheduleEnabled(context, r.id, !r.enabled) }
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "\u2715",
                modifier = Modifier
                    .clickable{StudioCore.removeSchedule(context, r.id)}
                    .padding(6.dp),
                color = NeonRed,
                fontSize = 14.sp
            )
        }
    }
}
