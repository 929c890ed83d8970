/*
 * Draws the main broadcast screen as one vertically scrolling column, reading its live values from
 * StudioCore each time it composes and sending every user action back to StudioCore with the
 * caller's Context. The header, timer and controller reflect onAir and connecting, the levels card
 * and now-playing card show meters, track details, cover art and progress, the stats card shows
 * listeners, bytes sent, dropped frames and the 30-day listener peaks, and the lower half
 * lists the first queue entries. Cover art loads off the main thread through produceState, so a
 * library icon stands in until a bitmap arrives. Navigation away from the screen only happens
 * through the onOpenMixer and onOpenTracks callbacks.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.ui.components.NeonButton
import com.dev.broadcaststudio.ui.components.NeonCard
import com.dev.broadcaststudio.ui.components.LiveDot
import com.dev.broadcaststudio.ui.components.SectionLabel
import com.dev.broadcaststudio.ui.components.StatTile
import com.dev.broadcaststudio.ui.theme.AlertRed
import com.dev.broadcaststudio.ui.theme.CardBg
import com.dev.broadcaststudio.ui.theme.CardBgHigh
import com.dev.broadcaststudio.ui.theme.CardBorder
import com.dev.broadcaststudio.ui.theme.SignalDeep
import com.dev.broadcaststudio.ui.theme.SignalTeal
import com.dev.broadcaststudio.ui.theme.TextDim
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// Main studio screen: live header, session timer, broadcast controls,
// now-playing card and the up-next queue.
@Composable
fun StudioScreen(context: Context, onOpenMixer: () -> Unit, onOpenTracks: () -> Unit) {
    // These values are read once per composition and shared by the header pill, the controller
    // gradient and the main button, so all three always agree on the on-air state.
    val onAir = StudioCore.onAir.value
    val connecting = StudioCore.connecting.value
    val cfg = StudioCore.config.value

    // The session length in seconds is split into zero-padded fields, for example 3725 gives
    // 3725/3600 = 1, (3725%3600)/60 = 2 and 3725%60 = 5, shown as 01:02:05; hours are not capped,
    // so 100 hours or more prints three digits.
    val dur = StudioCore.durationSec.value
    val hh = (dur / 3600).toString().padStart(2, '0')
    val mm = ((dur % 3600) / 60).toString().padStart(2, '0')
    val ss = (dur % 60).toString().padStart(2, '0')
    // Counts as playing only when a title is set and music is not paused; this decides whether the
    // round control shows the pause or the play icon.
    val isPlayingNow = StudioCore.nowPlaying.value.isNotBlank() && !StudioCore.musicPaused.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 14.dp)
    ) {
        // Top header: Branding + Status
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Fixed height and width with Fit scaling keep the logo inside a 114 by 38 dp box,
            // pinned to its left edge so the status pill stays on the right.
            Image(
                painter = painterResource(R.drawable.logo_horizontal),
                contentDescription = "Broadcast Studio",
                contentScale = ContentScale.Fit,
                alignment = Alignment.CenterStart,
                modifier = Modifier.height(38.dp).width(114.dp)
            )
            // Status pill
            Row(
                modifier = Modifier
                    .background(
                        if (onAir) AlertRed.copy(alpha = 0.14f) else CardBgHigh,
                        RoundedCornerShape(50)
                    )
                    .padding(12.dp, 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LiveDot(onAir)
                Spacer(Modifier.width(7.dp))
                // onAir is checked first, so if both onAir and connecting are true the pill reads
                // ON AIR; only the on-air case turns the dot and text red.
                Text(
                    when { onAir -> "ON AIR"; connecting -> "CONNECTING"; else -> "OFF AIR" },
                    color = if (onAir) AlertRed else TextDim,
                    fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Controller: Session Timer + Neon Go Live Button
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.radialGradient(
                        colors = if (onAir) listOf(AlertRed.copy(alpha = 0.2f), CardBg) else listOf(SignalTeal.copy(alpha = 0.12f), CardBg),
                        radius = 900f
                    ),
                    RoundedCornerShape(24.dp)
                )
                .background(CardBg.copy(alpha = 0.55f), RoundedCornerShape(24.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The surrounding column paints a radial gradient, red-tinted on air and teal-tinted
            // off air, then lays a 55 percent CardBg layer over it to soften the tint.
            Text("SESSION", color = TextDim, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(6.dp))
            // The tnum font feature asks for tabular digits so each digit takes the same width and
            // the timer does not shift sideways as seconds tick.
            Text(
                "$hh:$mm:$ss",
                color = TextPrimary,
                style = TextStyle(
                    fontSize = 52.sp,
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                    letterSpacing = 1.sp
                )
            )
            // Shows StudioCore.status cut to one line, tinted teal only while on air.
            Text(StudioCore.status.value, color = if (onAir) SignalTeal else TextMuted, fontSize = 12.sp, maxLines = 1)

            // The main button picks its action from onAir at the last composition: stopBroadcast
            // when on air, otherwise startBroadcast; while connecting, onAir is still false, so it
            // reads GO LIVE and calls startBroadcast.
            Spacer(Modifier.height(18.dp))

            // Full-width Main Controller button
            NeonButton(
                text = if (onAir) "STOP BROADCAST" else "GO LIVE",
                onClick = { if (onAir) StudioCore.stopBroadcast(context) else StudioCore.startBroadcast(context) },
                modifier = Modifier.fillMaxWidth(),
                bg = if (onAir) AlertRed else SignalTeal,
                fg = if (onAir) Color.White else Color(0xFF04211E)
            )

            Spacer(Modifier.height(10.dp))

            // Secondary Row: Record & Protocol Info
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both halves of this row take weight 1, so the record button and the protocol box
                // always split the width evenly.
                Box(modifier = Modifier.weight(1f)) {
                    // The label and text colour follow StudioCore.recording, while the single
                    // toggleRecording call handles both starting and stopping.
                    NeonButton(
                        text = if (StudioCore.recording.value) "STOP REC" else "RECORD",
                        onClick = { StudioCore.toggleRecording(context) },
                        modifier = Modifier.fillMaxWidth(),
                        bg = CardBgHigh,
                        fg = if (StudioCore.recording.value) AlertRed else TextPrimary
                    )
                }

                // The protocol box is given a fixed 51 dp height and centred text so it lines up
                // beside the record button.
                Box(modifier = Modifier.weight(1f)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().height(51.dp).background(CardBgHigh, RoundedCornerShape(16.dp)).padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Joins the protocol label and bitrate with a k suffix, so a bitrate of
                        // 128 ends in "· 128k".
                        Text("${cfg.protocol.label} · ${cfg.bitrate}k", color = TextMuted, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Signal levels
        NeonCard {
            SectionLabel("Levels")
            Spacer(Modifier.height(8.dp))
            // Microphone and music levels are shown one above the other in distinct colours, teal
            // for the mic and SignalDeep for music.
            LevelBar("MIC", StudioCore.micLevel.value, SignalTeal)
            Spacer(Modifier.height(6.dp))
            LevelBar("MUSIC", StudioCore.musicLevel.value, SignalDeep)
        }

        Spacer(Modifier.height(12.dp))
        // Stream stats: listeners (a dash while unknown), what went out and dropped frames, then
        // each day's listener peak for the last 30 days as a bar, oldest first.
        NeonCard {
            Row(Modifier.fillMaxWidth()) {
                StatTile("Listeners", StudioCore.listeners.value.takeIf { it >= 0 }?.toString() ?: "–", Modifier.weight(1f))
                StatTile("Sent", formatSize(StudioCore.bytesSent.value), Modifier.weight(1f))
                StatTile("Dropped", StudioCore.dropCount.value.toString(), Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            SectionLabel("Listeners · 30 days")
            Spacer(Modifier.height(8.dp))
            val days = StudioCore.listenerChart.value
            val peak = maxOf(1, days.maxOfOrNull { it.second } ?: 0)
            Row(Modifier.height(40.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
                days.forEach { (day, n) ->
                    Box(Modifier.width(6.dp).fillMaxHeight(n / peak.toFloat()).background(SignalTeal, RoundedCornerShape(2.dp))
                        .semantics { contentDescription = "$day: $n" })
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        SectionLabel("Currently playing")
        Spacer(Modifier.height(8.dp))

        // Now Playing Card
        NeonCard {
            // getOrNull yields null for an empty queue or an out-of-range queueIndex, which leads
            // to "Unknown Artist" and skips the art load entirely.
            val currentTrack = StudioCore.queue.value.getOrNull(StudioCore.queueIndex.value)
            // produceState starts at null and relaunches its coroutine whenever the current track
            // id changes; the load runs on Dispatchers.IO so bitmap decoding stays off the main
            // thread.
            val art by produceState<Bitmap?>(null, currentTrack?.id) {
                value = withContext(Dispatchers.IO) { currentTrack?.let { loadStudioArt(context, it) } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Playing Art
                Box(modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(CardBgHigh), contentAlignment = Alignment.Center) {
                    // Copying the delegated state into a local val lets Kotlin smart-cast it to
                    // non-null for the Image call.
                    val bmp = art
                    if (bmp != null) Image(
                        bitmap = bmp.asImageBitmap(), contentDescription = null,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                    ) else Icon(
                        painter = painterResource(R.drawable.ic_library),
                        contentDescription = null, tint = TextDim
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The title comes from StudioCore.nowPlaying rather than from the queue entry,
                    // so it can show a title even when currentTrack is null.
                    Text(StudioCore.nowPlaying.value.ifBlank { "No Track Playing" }, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(currentTrack?.artist ?: "Unknown Artist", color = TextMuted, fontSize = 12.sp, maxLines = 1)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                // The previous and next buttons send their taps straight to StudioCore.previous
                // and StudioCore.next with the screen's Context.
                IconButton(onClick = { StudioCore.previous(context) }) { SkipPreviousIcon() }
                // The circular gradient button calls playOrPause on each tap, and its icon and
                // content description follow isPlayingNow.
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .background(Brush.linearGradient(listOf(SignalTeal, SignalDeep)), RoundedCornerShape(50))
                        .clickable { StudioCore.playOrPause(context) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(painter = painterResource(if (isPlayingNow) R.drawable.ic_pause else R.drawable.ic_play), contentDescription = if (isPlayingNow) "Pause" else "Play", tint = Color(0xFF04211E))
                }
                IconButton(onClick = { StudioCore.next(context) }) { SkipNextIcon() }
            }

            Spacer(Modifier.height(6.dp))
            // Clamping the duration to at least 1 avoids dividing by zero before a track length is
            // known; with duration 0 and position 0 the bar width is 0/1 = 0.
            val dur = StudioCore.trackDuration.value.coerceAtLeast(1L)
            val pos = StudioCore.trackPosition.value
            // The inner bar takes the position-to-duration ratio of the full width, clamped to
            // 0..1, so a position of 30 in a duration of 120 fills a quarter and an overshoot
            // never spills past the end.
            Box(modifier = Modifier.fillMaxWidth().height(4.dp).background(CardBorder, RoundedCornerShape(2.dp))) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth((pos.toFloat() / dur).coerceIn(0f, 1f))
                        .height(4.dp)
                        .background(SignalTeal, RoundedCornerShape(2.dp))
                )
            }
            Spacer(Modifier.height(5.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Both labels go through StudioCore.formatTime, and the right-hand one uses the
                // clamped duration, so it never shows zero.
                Text(StudioCore.formatTime(pos), color = TextDim, fontSize = 10.sp)
                Text(StudioCore.formatTime(dur), color = TextDim, fontSize = 10.sp)
            }
        }

        Spacer(Modifier.height(12.dp))

        // Shortcut cards
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(modifier = Modifier.weight(1f)) {
                // The Output card repeats StudioCore.status in larger text.
                NeonCard(Modifier.clickable { }) {
                    SectionLabel("Output")
                    Spacer(Modifier.height(6.dp))
                    Text(StudioCore.status.value, color = TextPrimary, fontSize = 13.sp, maxLines = 1)
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                // Tapping anywhere on the Mixer card hands control to the caller through
                // onOpenMixer.
                NeonCard(Modifier.clickable { onOpenMixer() }) {
                    SectionLabel("Mixer")
                    Spacer(Modifier.height(6.dp))
                    Text("Open mixer", color = SignalTeal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Queue Snapshot / Next Up
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            SectionLabel("Up next")
            // Clear All only appears when the queue has entries and sends the clearing to
            // StudioCore.clearQueue.
            if (StudioCore.queue.value.isNotEmpty()) {
                Text(
                    "Clear All",
                    color = SignalTeal,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { StudioCore.clearQueue(context) }.padding(4.dp)
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // The queue is read once here, so every row and its index refer to the same list for this
        // composition.
        val queueSnapshot = StudioCore.queue.value
        // Only the first five positions of the queue are listed, counted from the start of the
        // queue rather than from queueIndex, so a current track at position 6 or later is not
        // shown here.
        queueSnapshot.indices.take(5).forEach { index ->
            val item = queueSnapshot[index]
            // The row whose position equals queueIndex gets the CardBgHigh background, marking the
            // current track within the list.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                    .background(if (index == StudioCore.queueIndex.value) CardBgHigh else Color.Transparent, RoundedCornerShape(14.dp))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each row loads its own art, keyed by the item id, and shows the smaller library
                // icon until the bitmap arrives.
                val itemArt by produceState<Bitmap?>(null, item.id) {
                    value = withContext(Dispatchers.IO) { loadStudioArt(context, item) }
                }
                Box(modifier = Modifier.size(42.dp).clip(RoundedCornerShape(9.dp)).background(CardBgHigh), contentAlignment = Alignment.Center) {
                    val b = itemArt
                    if (b != null) {
                        Image(bitmap = b.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Icon(painter = painterResource(R.drawable.ic_library), contentDescription = null, modifier = Modifier.size(18.dp), tint = TextDim)
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(item.artist, color = TextDim, fontSize = 10.sp, maxLines = 1)
                }
                // Removal copies the queue as it is at tap time, drops the entry at this row's
                // position only if that position is still in range, and then always passes the
                // whole list to setQueue.
                Text("✕", color = AlertRed, fontSize = 15.sp, modifier = Modifier.clickable { val n = StudioCore.queue.value.toMutableList(); if (index in n.indices) n.removeAt(index); StudioCore.setQueue(context, n) }.padding(8.dp))
            }
        }

        // The add-track row below only calls onOpenTracks; adding the chosen track happens on the
        // other screen.
        Spacer(Modifier.height(8.dp))

        // Add track shortcut
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(SignalTeal.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                .clickable { onOpenTracks() }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(26.dp).background(SignalTeal.copy(alpha = 0.18f), RoundedCornerShape(50)),
                contentAlignment = Alignment.Center
            ) {
                Text("+", color = SignalTeal, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            Text("Add Track to Queue", color = SignalTeal, fontSize = 13.sp)
        }

        // Extra space at the bottom keeps the add-track row from sitting flush against the end of
        // the scrolled content.
        Spacer(Modifier.height(24.dp))
    }
}

/*
 * Renders one horizontal meter as a fixed-width caption, a rounded track with an animated inner
 * fill, and a numeric readout. The clamped, animated level sets only the fill width, while the raw
 * level sets the colour and the number.
 */
// Labelled level meter with a percentage readout; the fill turns red near full scale.
@Composable
internal fun LevelBar(label: String, level: Float, color: Color) {
    // Clamping to 0..1 keeps the fillMaxWidth fraction valid, and the 120 ms tween smooths jumps
    // between frequent level updates.
    val animated by animateFloatAsState(
        level.coerceIn(0f, 1f),
        tween(120),
        label = "level"
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextDim, fontSize = 9.sp, modifier = Modifier.width(46.dp))
        // weight(1f) gives the track all width left over after the 46dp caption, 8dp spacer and
        // 22dp readout.
        Box(
            Modifier
                .weight(1f)
                .height(6.dp)
                .background(CardBorder, RoundedCornerShape(3.dp))
        ) {
            // Red is chosen from the raw level, so 0.95 turns the fill red at once, even while its
            // width is still animating.
            Box(
                Modifier
                    .fillMaxWidth(animated)
                    .height(6.dp)
                    .background(
                        if (level > 0.92f) AlertRed else color,
                        RoundedCornerShape(3.dp)
                    )
            )
        }
        Spacer(Modifier.width(8.dp))
        // Unclamped, so 1.234 reads 123.
        Text(
            "${(level * 100).roundToInt()}",
            color = TextDim,
            fontSize = 9.sp,
            modifier = Modifier.width(22.dp)
        )
    }
}
