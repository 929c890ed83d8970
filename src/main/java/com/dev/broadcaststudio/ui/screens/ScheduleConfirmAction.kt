/*
 * Validates the entered start and end times and, when both have the H:mm or HH:mm shape, passes
 * them to StudioCore.addSchedule along with the days and flags, then clears scheduleFor. Otherwise
 * it only writes a format hint to StudioCore.status.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dev.broadcaststudio.StudioCore

internal class ScheduleConfirmAction(
    private val context: Context,
    private val schedTarget: String,
    private val schedStart: MutableState<String>,
    private val schedEnd: MutableState<String>,
    private val schedGoLive: MutableState<Boolean>,
    private val schedDays: MutableState<Set<Int>>,
    private val schedRecord: MutableState<Boolean>,
    private val scheduleFor: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        val start = schedStart.value.trim()
        val end = schedEnd.value.trim()
        // Each value is trimmed first and must be one or two digits, a colon and two digits. For
        // example, " 9:30 " passes as "9:30", but "930" fails.
        val okTime = Regex("^\\d{1,2}:\\d{2}$").matches(start) && Regex("^\\d{1,2}:\\d{2}$").matches(
            end
        )
        // Days are sorted and joined with no separator, so {5, 1, 3} is sent as "135".
        if (okTime) {
            // Times such as 9:00 are padded to 09:00
            StudioCore.addSchedule(
                context,
                schedTarget,
                start.padStart(
                    length = 5,
                    padChar = '0'
                ),
                end.padStart(
                    length = 5,
                    padChar = '0'
                ),
                schedGoLive.value,
                schedDays.value.sorted().joinToString(separator = ""),
                schedRecord.value
            )
            // This is reached only on success. After a failed check, scheduleFor keeps its value.
            scheduleFor.value = null
        } else StudioCore.status.value = "Use HH:mm, for example 09:00"
    }
}
