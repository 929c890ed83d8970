/*
 * Shows a compact now-playing bar built entirely from StudioCore state: the title, artist, artwork
 * and play/pause icon all recompose as that state changes. The current queue entry supplies the
 * artist and the artwork, while the title comes separately from nowPlaying. Tapping the card calls
 * onOpenStudio, and tapping the round button toggles playback through StudioCore.
 */
package com.dev.broadcaststudio.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.ui.ArtworkLoader
import com.dev.broadcaststudio.ui.theme.CardBgHigh
import com.dev.broadcaststudio.ui.theme.NeonCyan
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MiniPlayer(context: Context, onOpenStudio: () -> Unit) {
    // getOrNull yields null when queueIndex is outside the queue (an empty queue, or an index of
    // -1), so every later use of currentTrack must handle null.
    val currentTrack = StudioCore.queue.value.getOrNull(StudioCore.queueIndex.value)
    // Whether a track counts as present depends only on nowPlaying being non-blank, not on
    // currentTrack, so the title can show while the artist falls back.
    val hasTrack = StudioCore.nowPlaying.value.isNotBlank()
    val title = if (hasTrack) StudioCore.nowPlaying.value else "No Track Playing"
    // Falls back when there is no queue entry or its artist is blank, so "" and null both show
    // "Unknown Artist".
    val artist = currentTrack?.artist?.takeIf { it.isNotBlank() } ?: "Unknown Artist"

    // Artwork is loaded off the main thread and reloaded when the track changes
    val artwork by produceState<Bitmap?>(initialValue = null, key1 = currentTrack?.id) {
        // Keyed on the track id, so the producer reruns only when the id changes. A null track
        // sets the value to null, and a null load result also leaves the placeholder icon showing.
        value = currentTrack?.let { withContext(Dispatchers.IO) { ArtworkLoader.load(context, it) } }
    }

    // Modifier order matters here: the first padding sits outside the background, acting as a
    // margin; the clickable covers the card and its inner 8dp padding; the last padding insets the
    // content.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(CardBgHigh, RoundedCornerShape(28.dp))
            .border(1.dp, NeonCyan.copy(alpha=0.25f), RoundedCornerShape(28.dp))
            .clickable { onOpenStudio() }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1B2330)), 
            contentAlignment = Alignment.Center
        ) {
            // A delegated property cannot be smart-cast, so the non-null check is repeated with !!
            // on the next use.
            if (artwork != null) {
                Image(
                    bitmap = artwork!!.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    painter = painterResource(R.drawable.ic_library), 
                    contentDescription = null,
                    modifier = Modifier.size(20.dp), 
                    tint = NeonCyan
                )
            }
        }
        
        Spacer(Modifier.width(12.dp))

        // weight(1f) gives the text all width left after the fixed artwork and button, so long
        // titles ellipsize instead of pushing the button off screen.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = TextPrimary,
                fontWeight = FontWeight.Bold, 
                fontSize = 14.sp,
                maxLines = 1, 
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = artist,
                color = TextMuted, 
                fontSize = 11.sp, 
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        
        Spacer(Modifier.width(8.dp))
        
        // RoundedCornerShape(50) is 50 percent, making the 40dp box a circle. Its own clickable
        // handles the tap, so pressing it does not also open the studio.
        Box(
            Modifier
                .size(40.dp)
                .background(Color.White, RoundedCornerShape(50))
                .clickable { StudioCore.playOrPause(context) },
            contentAlignment = Alignment.Center
        ) {
            // Pause shows only while playing with a track: paused=false but nowPlaying blank still
            // shows the play icon.
            Icon(
                painter = painterResource(
                    if (!StudioCore.musicPaused.value && hasTrack) R.drawable.ic_pause else R.drawable.ic_play
                ),
                contentDescription = if (!StudioCore.musicPaused.value && hasTrack) "Pause" else "Play",
                modifier = Modifier.size(18.dp), 
                tint = Color(0xFF0B1016)
            )
        }
    }
}
