/*
 * Draws the next-track glyph in the muted text colour, with "Next" as its accessibility label,
 * mirroring the previous-track icon.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.ui.theme.TextMuted

@Composable
internal fun SkipNextIcon() {
    Icon(
        painter = painterResource(R.drawable.ic_skip_next),
        contentDescription = "Next",
        tint = TextMuted,
    )
}
