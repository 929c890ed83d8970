/*
 * Draws the ad schedule controls inside a column: an on/off chip, a choice of music block length,
 * preset ad time windows, and actions to add an ad or play one now. Every chip works out its
 * highlight by comparing the current StudioCore value with its own preset, so the chips show
 * whatever StudioCore holds each time this content is composed. The constructor supplies the
 * context, the ad list and the picker launcher, and helper calls turn these into click handlers.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.ui.components.PillChip
import com.dev.broadcaststudio.ui.components.SectionLabel
import com.dev.broadcaststudio.ui.theme.NeonAmber
import com.dev.broadcaststudio.ui.theme.NeonCyan
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary

internal class AdScheduleCardContent(
    private val context: Context,
    private val ads: List<String>,
    private val adPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            SectionLabel("Ad schedule")
            // The label and the highlight both come from adEnabled, so a true value shows a
            // selected "ON" chip. The click handler is built as ToggleAdEnabled(context)
            // during composition, not when the chip is clicked.
            PillChip(
                label = if (StudioCore.adEnabled.value) "ON" else "OFF",
                selected = StudioCore.adEnabled.value,
                accent = NeonAmber,
                onClick = ToggleAdEnabled(context)
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Top
        ) {
            Text("Music block", fontSize = 12.sp, color = TextMuted)
            Text(
                "${StudioCore.adBlockMinutes.value} min",
                fontSize = 12.sp,
                color = TextPrimary
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // A chip is highlighted only when adBlockMinutes equals its number exactly. A value of
            // 25 would still read "25 min" above, but no chip would be selected.
            listOf(10, 15, 20, 30, 45).forEach { m ->
                PillChip(
                    label = "$m",
                    selected = StudioCore.adBlockMinutes.value == m,
                    accent = NeonAmber,
                    onClick = SetAdBlockMinutesAction(context, m)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Spacer(Modifier.height(8.dp))
        // Preset ad windows: label to (start, end)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf(
                "All day" to ("00:00" to "23:59"),
                "Morning" to ("06:00" to "12:00"),
                "Afternoon" to ("12:00" to "18:00"),
                "Evening" to ("18:00" to "23:59")
            ).forEach { (label, range) ->
                val (start, end) = range
                // Both start and end must match. Evening and All day share the "23:59" end but
                // have different starts, so at most one preset is highlighted at a time.
                PillChip(
                    label = label,
                    selected = StudioCore.adWindowStart.value == start && StudioCore.adWindowEnd.value == end,
                    accent = NeonAmber,
                    onClick = SetAdWindowAction(context, range)
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The click handler is LaunchAdPicker(adPicker). The launcher takes an
            // Array<String> input and gives back a Uri or null.
            Text(
                "Add ad",
                color = NeonCyan,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable(onClick = LaunchAdPicker(adPicker))
                    .padding(4.dp)
            )
            Text(
                "Play ad now",
                color = NeonAmber,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable(onClick = PlayAdNowAction)
                    .padding(4.dp)
            )
            // The count shows the size of the ads list passed to the constructor.
            Text("Ads: ${ads.size}", fontSize = 12.sp, color = TextMuted, modifier = Modifier.padding(4.dp))
        }
    }
}
