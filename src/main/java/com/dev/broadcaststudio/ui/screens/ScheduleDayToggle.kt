/*
 * Toggles one day in schedDays by assigning a new set. For example, {1, 3} toggled with 3 becomes
 * {1}, and toggling 3 again restores {1, 3}.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class ScheduleDayToggle(
    private val day: Int,
    private val schedDays: MutableState<Set<Int>>
) : Function0<Unit> {
    override fun invoke() {
        schedDays.value =
            if (schedDays.value.contains(element = day)) schedDays.value - day else schedDays.value + day
    }
}
