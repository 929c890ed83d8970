/*
 * Draws one row for a chosen playlist in a lazy list: its name and track count, then three text
 * buttons. Schedule copies the playlist's existing schedule rule (start, end, days, go-live and
 * record) into the shared form state so an editor bound to that state opens pre-filled for this
 * playlist. Play loads the playlist into the queue and plays it from the first track. Delete
 * removes the playlist and clears the shared selection.
 * All state is owned by the caller and passed in as MutableState holders, so writes here update
 * every composable reading them.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Item content for the selected playlist in LibraryScreen: the playlist name with its
 * track count, followed by Schedule / Play / Delete actions. Captures the selected
 * playlist and the shared schedule-form state from the enclosing LibraryScreen scope.
 */
internal class PlaylistRowContent(
    private val selected: com.dev.broadcaststudio.data.Playlist,
    private val context: Context,
    private val selectedPlaylistState: MutableState<String?>,
    private val scheduleForState: MutableState<String?>,
    private val schedStartState: MutableState<String>,
    private val schedEndState: MutableState<String>,
    private val schedGoLiveState: MutableState<Boolean>,
    private val schedDaysState: MutableState<Set<Int>>,
    private val schedRecordState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val pl = selected
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label combines name and track count, e.g. a playlist "Morning" with 12 tracks
            // shows "Morning (12)".
            com.dev.broadcaststudio.ui.components.SectionLabel(
                "${pl.name} (${pl.tracks.size})"
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Schedule",
                    color = com.dev.broadcaststudio.ui.theme.NeonAmber,
                    fontSize = 12.sp,
                    modifier =
                        Modifier.clickable {
                                // Setting the id marks which playlist the schedule form edits;
                                // the fields below are then overwritten so no values from an
                                // earlier playlist remain.
                                scheduleForState.value = pl.id
                                // The playlist's first rule fills the form; without one it is the
                                // whole day, every day (1=Mon..7=Sun), going live, not recording.
                                val s = com.dev.broadcaststudio.StudioCore.schedules.value
                                    .firstOrNull { it.playlistId == pl.id }
                                schedStartState.value = s?.start ?: "00:00"
                                schedEndState.value = s?.end ?: "23:59"
                                schedGoLiveState.value = s?.goLive ?: true
                                schedDaysState.value =
                                    s?.days?.mapNotNull { it.digitToIntOrNull() }?.toSet()
                                        ?: setOf(1, 2, 3, 4, 5, 6, 7)
                                schedRecordState.value = s?.record ?: false
                            }
                            .padding(4.dp),
                )
                Text(
                    "Play",
                    color = com.dev.broadcaststudio.ui.theme.NeonCyan,
                    fontSize = 12.sp,
                    modifier =
                        Modifier.clickable {
                                // The playlist replaces the queue and plays from its first
                                // track.
                                com.dev.broadcaststudio.StudioCore.loadPlaylist(context, pl.id)
                                com.dev.broadcaststudio.StudioCore.playIndex(context, 0)
                            }
                            .padding(4.dp),
                )
                Text(
                    "Delete",
                    color = com.dev.broadcaststudio.ui.theme.NeonRed,
                    fontSize = 12.sp,
                    modifier =
                        Modifier.clickable {
                                // The selection is cleared after deleting so the state no longer
                                // names a playlist that was just removed.
                                com.dev.broadcaststudio.StudioCore.deletePlaylist(context, pl.id)
                                selectedPlaylistState.value = null
                            }
                            .padding(4.dp),
                )
            }
        }
        // Leaves a small gap below the row, separating it from the next list item.
        Spacer(modifier = Modifier.height(6.dp))
    }
}
