/*
 * Draws one row for a chosen playlist in a lazy list: its name and track count, then three text
 * buttons. Schedule copies the playlist's saved schedule, days, go-live and record flags into the
 * shared form state so an editor bound to that state opens pre-filled for this playlist. Play
 * pushes the playlist's audio settings into global fields on StudioCore and AudioPlaybackService,
 * then starts playback of its tracks. Delete removes the playlist and clears the shared selection.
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
    private val scheduleForState: MutableState<String>,
    private val schedStartState: MutableState<String>,
    private val schedEndState: MutableState<String>,
    private val schedGoLiveState: MutableState<Boolean>,
    private val schedDaysState: MutableState<Set<Int>>,
    private val schedRecordState: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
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
                    color = com.dev.broadcaststudio.ui.theme.neonAmber,
                    fontSize = 12.sp,
                    modifier =
                        Modifier.clickable {
                                // Setting the name marks which playlist the schedule form edits;
                                // the fields below are then overwritten so no values from an
                                // earlier playlist remain.
                                scheduleForState.value = pl.name
                                // A stored schedule such as "06:00-09:30" splits into start
                                // "06:00" and end "09:30"; null becomes the whole day, and a
                                // string with no dash gives only a start, so the end falls back to
                                // "23:59".
                                val p = pl.schedule?.split("-") ?: listOf("00:00", "23:59")
                                schedStartState.value = p.getOrElse(0) { "00:00" }
                                schedEndState.value = p.getOrElse(1) { "23:59" }
                                schedGoLiveState.value = pl.goLive
                                // A null day set is treated as every day, indices 0 through 6.
                                schedDaysState.value = pl.daysOfWeek ?: setOf(0, 1, 2, 3, 4, 5, 6)
                                schedRecordState.value = pl.record
                            }
                            .padding(4.dp),
                )
                Text(
                    "Play",
                    color = com.dev.broadcaststudio.ui.theme.neonCyan,
                    fontSize = 12.sp,
                    modifier =
                        Modifier.clickable {
                                // Every global below is assigned before playPlaylist is called, so
                                // all of this playlist's settings are already in place when
                                // playback is started.
                                com.dev.broadcaststudio.StudioCore.playlistGoLive = pl.goLive
                                com.dev.broadcaststudio.StudioCore.scheduleRecording =
                                    pl.record
                                com.dev.broadcaststudio.service.AudioPlaybackService.nextFade =
                                    pl.transitionSecs
                                com.dev.broadcaststudio.service.AudioPlaybackService.pitchDb =
                                    pl.pitchDb
                                com.dev.broadcaststudio.service.AudioPlaybackService.monoCombine =
                                    pl.monoCombine
                                com.dev.broadcaststudio.service.AudioPlaybackService.lowCutEnabled =
                                    pl.lowCutEnabled
                                com.dev.broadcaststudio.service.AudioPlaybackService.lowCutHz =
                                    pl.lowCutHz
                                com.dev.broadcaststudio.service.AudioPlaybackService.highCutEnabled =
                                    pl.highCutEnabled
                                com.dev.broadcaststudio.service.AudioPlaybackService.highCutHz =
                                    pl.highCutHz
                                com.dev.broadcaststudio.service.AudioPlaybackService.reverseMode =
                                    pl.reverseMode
                                com.dev.broadcaststudio.service.AudioPlaybackService.echoOn =
                                    pl.echoOn
                                com.dev.broadcaststudio.service.AudioPlaybackService.reverbOn =
                                    pl.reverbOn
                                // Looping is requested only when loopString is exactly "loop"; any
                                // other value, including null, passes false.
                                com.dev.broadcaststudio.service.AudioPlaybackService
                                        .playPlaylist(
                                            context,
                                            pl.tracks,
                                            pl.name,
                                            pl.startIndex,
                                            pl.loopString == "loop",
                                        )
                            }
                            .padding(4.dp),
                )
                Text(
                    "Delete",
                    color = com.dev.broadcaststudio.ui.theme.neonRed,
                    fontSize = 12.sp,
                    modifier =
                        Modifier.clickable {
                                // The selection is cleared after deleting so the state no longer
                                // names a playlist that was just removed.
                                deletePlaylist(context, pl.name)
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
