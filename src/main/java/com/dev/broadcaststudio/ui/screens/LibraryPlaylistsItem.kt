/*
 * Lays out the playlist library as a two-column grid of 120 dp tiles: a fixed "New" tile first,
 * then one card per playlist whose name matches the search text. All state is owned by the caller
 * through the passed-in MutableState holders. The "New" tile sets showCreate to true, and a
 * playlist card writes its id into selectedPlaylist. That same value is read back on each
 * recomposition to give the selected card a brighter background.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.data.Playlist
import com.dev.broadcaststudio.ui.theme.CardBgHigh
import com.dev.broadcaststudio.ui.theme.NeonPurple
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary

/* ── Playlists ── */
@Composable
internal fun LazyItemScope.LibraryPlaylistsItem(
    playlists: List<Playlist>,
    search: MutableState<String>,
    showCreate: MutableState<Boolean>,
    selectedPlaylist: MutableState<String?>
) {
    // A blank or whitespace-only search shows every playlist; otherwise names are matched by
    // case-insensitive substring, so "roc" keeps "Rock Hits".
    val filtered = if (search.value.isBlank()) playlists else playlists.filter { it.name.contains(search.value, ignoreCase = true) }
    // The leading null cell is the "New" tile
    val items = listOf(null) + filtered.map { it.id }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Pairs cells into rows: three matches make four cells and two full rows, while two
        // matches make three cells, so the last row holds one tile.
        items.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                row.forEach { id ->
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        if (id == null) {
                            // The lambda is remembered without a key, so the same instance is
                            // reused across recompositions.
                            val openCreate = remember { { showCreate.value = true } }
                            Column(modifier = Modifier.fillMaxWidth().height(120.dp).background(NeonPurple.copy(0.1f), RoundedCornerShape(18.dp)).clickable(onClick = openCreate), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                Text("+", color = NeonPurple, fontSize = 26.sp)
                                Text("New", color = NeonPurple, fontSize = 13.sp)
                            }
                        } else {
                            // Looks the id up in the full list, not the filtered one; with
                            // duplicate ids the first match supplies the name and count, and a
                            // missing match leaves the cell empty.
                            val pl = playlists.firstOrNull { it.id == id } ?: return@Box
                            val cardBg = if (selectedPlaylist.value == id) CardBgHigh else NeonPurple.copy(0.04f)
                            // Keyed on id so the click handler is rebuilt when this slot shows a
                            // different playlist.
                            val selectPlaylist = remember(id) { { selectedPlaylist.value = id } }
                            Column(modifier = Modifier.fillMaxWidth().height(120.dp).background(cardBg, RoundedCornerShape(18.dp)).clickable(onClick = selectPlaylist).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                Icon(painterResource(R.drawable.ic_library), null, tint = NeonPurple)
                                Spacer(Modifier.height(6.dp)); Text(pl.name, color = TextPrimary, fontSize = 13.sp, maxLines = 1); Text("${pl.tracks.size} items", color = TextMuted, fontSize = 10.sp)
                            }
                        }
                    }
                }
                // A weighted spacer takes the empty second column so a lone tile keeps half width
                // instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            // Adds a 12 dp gap after every row, including the last.
            Spacer(Modifier.height(12.dp))
        }
    }
}
