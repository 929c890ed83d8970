/*
 * Renders one horizontal meter as a fixed-width caption, a rounded track with an animated inner
 * fill, and a numeric readout. The clamped, animated level sets only the fill width, while the raw
 * level sets the colour and the number.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.ui.theme.AlertRed
import com.dev.broadcaststudio.ui.theme.CardBorder
import com.dev.broadcaststudio.ui.theme.TextDim
import kotlin.math.roundToInt

// Labelled level meter with a percentage readout; the fill turns red near full scale.
@Composable
private fun LevelBar(label: String, level: Float, color: Color) {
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
