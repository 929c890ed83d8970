/*
 * Renders the monitoring section of the mixer screen as column content: a level readout and slider,
 * a headphone advice banner, and a monitor source chip row. Both controls read and write shared
 * state on StudioCore: the slider goes through setMonitorLevel, while a chip writes monitorMode
 * directly and then calls pushMixer.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.ui.components.ChipRow
import com.dev.broadcaststudio.ui.components.SectionLabel
import com.dev.broadcaststudio.ui.theme.NeonAmber
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary
import kotlin.math.roundToInt

internal object MonitoringSection {
    /**
     * The receiver is ColumnScope, so this lambda must be invoked inside a Column. It reads
     * monitorLevel and monitorMode on every run, so the slider and chip selection reflect
     * StudioCore's current values.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        SectionLabel("Monitoring")
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Level", color = TextMuted, fontSize = 12.sp)
            // The Slider uses its default 0 to 1 range, so the level is a fraction shown as a
            // percentage: 0.456 becomes 45.6, which rounds to 46%.
            Text("${(StudioCore.monitorLevel.value * 100).roundToInt()}%", color = TextPrimary, fontSize = 12.sp)
        }
        Slider(
            value = StudioCore.monitorLevel.value,
            onValueChange = {
                StudioCore.setMonitorLevel(it)
            },
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(NeonAmber.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The banner is advice text only and has no click handling.
            Text(
                "Use headphones for the best stream quality and to avoid echo.",
                color = NeonAmber,
                fontSize = 10.sp
            )
        }
        Spacer(Modifier.height(10.dp))
        SectionLabel("Monitor source")
        Spacer(Modifier.height(6.dp))
        val modes = listOf("Mix", "Mic", "Music")
        // Map the stored monitor mode to its chip label ("both" shows as "Mix")
        val currentMode = when (StudioCore.monitorMode.value) {
            "mic" -> "Mic"
            "music" -> "Music"
            else -> "Mix"
        }
        ChipRow(modes, currentMode) { mode ->
            StudioCore.monitorMode.value = when (mode) {
                "Mic" -> "mic"
                "Music" -> "music"
                else -> "both"
            }
            // pushMixer runs after monitorMode is assigned, so it sees the new mode; any label
            // other than Mic or Music is stored as "both".
            StudioCore.pushMixer()
        }
    }
}
