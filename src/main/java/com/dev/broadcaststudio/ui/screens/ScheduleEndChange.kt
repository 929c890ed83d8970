/*
 * Stores each edited end string raw in schedEnd. ScheduleConfirmAction checks it later.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class ScheduleEndChange(private val schedEnd: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(it: String) {
        schedEnd.value = it
    }
}
