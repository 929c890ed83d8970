/*
 * Turns vertical drag deltas into a new fader value relative to the current one, scaled by the
 * fader's measured height.
 */
package com.dev.broadcaststudio.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** Vertical drag handler for the fader: moves the value by the drag distance relative to the
 *  fader's height, clamped to 0..1. */
internal class VerticalFaderDragHandler(
    private val onChange: (Float) -> Unit,
    private val current: State<Float>,
    private val heightPx: MutableFloatState,
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(change: PointerInputChange, drag: Offset) {
        change.consume()
        // Dragging up (negative y) raises the value: with height 200 and value 0.5, a drag.y of
        // -50 gives 0.75.
        val next = (current.value - drag.y / heightPx.floatValue).coerceIn(0f, 1f)
        onChange(next)
    }
}
