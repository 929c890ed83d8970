/*
 * Renders the levels panel inside the caller's column: a section label, three horizontal bars for
 * mic, music and output, and a row with the loudness reading. Every value is read from StudioCore
 * when this composes and is passed straight to LevelBar or formatted as text, so this function
 * keeps no state of its own.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.ui.components.SectionLabel
import com.dev.broadcaststudio.ui.theme.AlertRed
import com.dev.broadcaststudio.ui.theme.OnAirAmber
import com.dev.broadcaststudio.ui.theme.SignalTeal
import com.dev.broadcaststudio.ui.theme.TextDim

@Composable
internal fun ColumnScope.LevelsSection() {
    SectionLabel("Levels")
    Spacer(Modifier.height(10.dp))
    LevelBar("MIC", StudioCore.micLevel.value, SignalTeal)
    Spacer(Modifier.height(7.dp))
    // Music is the only bar tinted amber; the mic and output bars share teal.
    LevelBar("MUSIC", StudioCore.musicLevel.value, OnAirAmber)
    Spacer(Modifier.height(7.dp))
    LevelBar("OUT", StudioCore.outLevel.value, SignalTeal)
    Spacer(Modifier.height(8.dp))
    // Loudness is shown as a whole number truncated toward zero, but the colour test uses the raw
    // value, so -8.7 reads "-8" in red and -9.4 reads "-9" in teal.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("LOUDNESS", color = TextDim, fontSize = 9.sp)
        // Loudness above -9 LUFS is flagged in red
        Text(
            "${StudioCore.lufs.value.toInt()} LUFS",
            color = if (StudioCore.lufs.value > -9f) AlertRed else SignalTeal,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
