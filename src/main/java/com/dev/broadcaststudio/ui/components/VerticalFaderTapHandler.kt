/*
 * Sets the fader value directly from a tap position, ignoring the current value.
 */
package com.dev.broadcaststudio.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

/** Maps a pointer position on the fader to a value: top = 1, bottom = 0, clamped to 0..1. */
internal class VerticalFaderTapHandler(
    private val onChange: (Float) -> Unit,
    private val heightPx: MutableFloatState,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        // With height 200, a tap at y 50 gives 1 - 0.25 = 0.75.
        onChange((1f - offset.y / heightPx.floatValue).coerceIn(0f, 1f))
    }
}
