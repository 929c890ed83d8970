/*
 * Writes each new Boolean into schedGoLive, which ScheduleConfirmAction later passes to
 * StudioCore.addSchedule.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class ScheduleGoLiveChange(private val schedGoLive: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        schedGoLive.value = it
    }
}
