/*
 * Function object that copies every Boolean it receives into the shared schedRecord state.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableState

internal class ScheduleRecordChange(
    private val schedRecord: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        schedRecord.value = it
    }
}
