/*
 * Stores each new start string in schedStart unchanged. ScheduleConfirmAction trims and validates
 * it later.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class ScheduleStartChange(private val schedStart: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(it: String) {
        schedStart.value = it
    }
}
