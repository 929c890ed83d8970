/*
 * Provides small Compose pieces for a studio control screen: segmented level meters, a
 * canvas-drawn vertical fader, section cards, stat tiles, a status dot and a labeled slider.
 * LevelRow stacks a label and percent readout above a full-width VuMeter, and SectionCard wraps
 * any column content in a padded surface. The fader holds no value of its own: it draws the value
 * it is given and reports new values through onChange, so the caller must pass the updated value
 * back. Its measured height is kept in remembered state so the gesture handlers can turn pixels
 * into a 0..1 value.
 */
package com.dev.broadcaststudio.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.ui.theme.OnAirRed
import com.dev.broadcaststudio.ui.theme.SignalTeal
import com.dev.broadcaststudio.ui.theme.StudioAmber
import com.dev.broadcaststudio.ui.theme.StudioMuted
import com.dev.broadcaststudio.ui.theme.StudioSurface
import com.dev.broadcaststudio.ui.theme.StudioSurfaceHigh
import kotlin.math.roundToInt

/** A segmented LED-style level meter. [level] is 0f..1f. */
@Composable
fun VuMeter(level: Float, modifier: Modifier = Modifier, segments: Int = 18) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The level is clamped before scaling, so out-of-range input never lights more than all
        // segments. For example, 0.5 with 18 segments lights 9 segments (indices 0..8), and 1.2
        // lights all 18.
        val lit = (level.coerceIn(0f, 1f) * segments).roundToInt()
        repeat(segments) { i ->
            val frac = i.toFloat() / segments
            // The zone depends on segment position, not on the level. With 18 segments, indices 16
            // and 17 are red (16/18 ≈ 0.89), indices 13..15 are amber (13/18 ≈ 0.72), and the rest
            // are green.
            val color = when {
                frac > 0.86f -> OnAirRed
                frac > 0.68f -> StudioAmber
                else -> SignalTeal
            }
            // Unlit segments keep their zone color at 12% alpha, so the whole scale stays visible
            // when the level is low.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(10.dp)
                    .background(
                        if (i < lit) color else color.copy(alpha = 0.12f),
                        RoundedCornerShape(2.dp),
                    ),
            )
        }
    }
}

@Composable
fun LevelRow(label: String, level: Float) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = StudioMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            // The readout uses the raw level while the meter clamps it, so a level of 1.2 shows
            // 120% over a full meter.
            Text("${(level * 100).roundToInt()}%", color = StudioMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(3.dp))
        VuMeter(level, Modifier.fillMaxWidth())
    }
}

/**
 * A single vertical fader (drag or tap to set, 0..1), drawn on a Canvas.
 */
@Composable
fun VerticalFader(
    value: Float,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accent: Color = SignalTeal,
) {
    // The height starts at 1 and is floored at 1, so the divisions in the gesture handlers never
    // divide by zero, even before layout or at zero height.
    val heightPx = remember { mutableFloatStateOf(1f) }
    // The pointerInput blocks restart only when enabled changes, so the drag lambda reads the
    // latest value through this state instead of the value captured at first composition. Each
    // drag step is applied relative to that value. For example, dragging up 50px on a 200px track
    // from 0.4 gives 0.4 + 50/200 = 0.65.
    val current = rememberUpdatedState(value)

    Box(
        modifier = modifier
            .onSizeChanged { heightPx.floatValue = it.height.toFloat().coerceAtLeast(1f) }
            .pointerInput(enabled) {
                // When disabled, the block returns at once and no gestures are detected. Toggling
                // enabled restarts the block because it is the key.
                if (!enabled) return@pointerInput
                detectDragGestures(
                    onDrag = { change, drag ->
                        change.consume()
                        onChange((current.value - drag.y / heightPx.floatValue).coerceIn(0f, 1f))
                    },
                )
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // A tap sets the value absolutely from its position, with the top at 1 and the
                // bottom at 0. A tap at y = 150 on a 200px fader gives 0.25.
                detectTapGestures { pos ->
                    onChange((1f - pos.y / heightPx.floatValue).coerceIn(0f, 1f))
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The track is 10dp wide and centered horizontally. All three shapes share this x
            // offset.
            val trackW = 10.dp.toPx()
            val x = (w - trackW) / 2f
            drawRoundRect(
                color = StudioSurfaceHigh,
                topLeft = Offset(x, 0f),
                size = Size(trackW, h),
                cornerRadius = CornerRadius(trackW / 2f),
            )
            // The fill grows upward from the bottom. A value of 0.25 on a 200px track gives a 50px
            // fill whose top sits at y = 150.
            val fillH = h * value.coerceIn(0f, 1f)
            drawRoundRect(
                color = if (enabled) accent else accent.copy(alpha = 0.3f),
                topLeft = Offset(x, h - fillH),
                size = Size(trackW, fillH),
                cornerRadius = CornerRadius(trackW / 2f),
            )
            // The thumb is centered on the top of the fill but kept 8dp from each edge. This keeps
            // the 10dp-tall thumb (±5dp) inside the canvas at values 0 and 1.
            val thumbY = (h - fillH).coerceIn(8.dp.toPx(), h - 8.dp.toPx())
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(x - 6.dp.toPx(), thumbY - 5.dp.toPx()),
                size = Size(trackW + 12.dp.toPx(), 10.dp.toPx()),
                cornerRadius = CornerRadius(3.dp.toPx()),
            )
        }
    }
}

/** Card container with an optional uppercase section title. */
@Composable
fun SectionCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card always fills the width, whatever modifier is passed, and uses 16dp rounded corners.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = StudioSurface,
    ) {
        Column(Modifier.padding(16.dp)) {
            // The title and its spacer appear only when a title is given, so untitled cards start
            // their content right at the padding.
            if (title != null) {
                Text(
                    title.uppercase(),
                    color = StudioMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.height(10.dp))
            }
            content()
        }
    }
}

/** A label/value tile. */
@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label.uppercase(), color = StudioMuted, fontSize = 10.sp, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(2.dp))
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A small round status dot. */
@Composable
fun Dot(color: Color, size: Int = 8) {
    // The 50 in RoundedCornerShape is a percent of the size, which turns the square box into a
    // circle.
    Box(Modifier.size(size.dp).background(color, RoundedCornerShape(50)))
}

/** A labeled slider row with a value readout. */
@Composable
fun LabeledSlider(
    label: String,
    value: Float,
    valueText: String,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
            Text(valueText, color = StudioMuted, fontSize = 12.sp)
        }
        // The slider passes raw values within range to onChange. The caller is responsible for
        // formatting valueText to match.
        Slider(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), valueRange = range)
    }
}

/** A fixed 12.dp horizontal gap. */
@Composable
fun VerticalDividerSpace() { Spacer(Modifier.width(12.dp)) }
