/*
 * Shows the face of the mic toggle inside the caller's column: an icon, a status line and a hint.
 * The icon tint and the status text both branch on StudioCore.micMuted, so they always agree, and
 * nothing here handles taps or changes the muted state.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.ui.theme.SignalTeal
import com.dev.broadcaststudio.ui.theme.TextDim
import com.dev.broadcaststudio.ui.theme.TextPrimary

@Composable
internal fun ColumnScope.MicToggleContent() {
    // No content description is set, so the status text below carries the muted or live state.
    Icon(
        painter = painterResource(R.drawable.ic_mic),
        contentDescription = null,
        tint = if (StudioCore.micMuted.value) TextDim else SignalTeal,
    )
    Spacer(Modifier.height(8.dp))
    Text(if (StudioCore.micMuted.value) "Mic muted" else "Mic live", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Text("Tap to toggle", color = TextDim, fontSize = 10.sp)
}
