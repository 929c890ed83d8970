/*
 * Draws the previous-track glyph from a drawable resource in the muted text colour, labelled
 * "Previous" for accessibility services.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.ui.theme.TextMuted

@Composable
internal fun SkipPreviousIcon() {
    Icon(
        painter = painterResource(R.drawable.ic_skip_previous),
        contentDescription = "Previous",
        tint = TextMuted,
    )
}
