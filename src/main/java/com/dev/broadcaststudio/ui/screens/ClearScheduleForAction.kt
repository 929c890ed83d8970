/*
 * Sets scheduleFor to null without saving, as a successful ScheduleConfirmAction also does.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearScheduleForAction(private val scheduleFor: MutableState<String?>) :
    Function0<Unit> {
    override fun invoke() {
        scheduleFor.value = null
    }
}
