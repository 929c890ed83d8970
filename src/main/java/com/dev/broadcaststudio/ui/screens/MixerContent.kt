/*
 * Shows the face of the mixer tile inside the caller's column: the ic_eq icon in amber, a bold
 * title and a dim subtitle listing EQ, FX and pads. Unlike the mic content, it reads no StudioCore
 * state, so it looks the same on every composition and handles no clicks.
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
import com.dev.broadcaststudio.ui.theme.OnAirAmber
import com.dev.broadcaststudio.ui.theme.TextDim
import com.dev.broadcaststudio.ui.theme.TextPrimary

@Composable
internal fun ColumnScope.MixerContent() {
    // The null description leaves the "Mixer" title below as the spoken label.
    Icon(
        painter = painterResource(R.drawable.ic_eq),
        contentDescription = null,
        tint = OnAirAmber,
    )
    Spacer(Modifier.height(8.dp))
    Text("Mixer", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Text("EQ · FX · pads", color = TextDim, fontSize = 10.sp)
}
