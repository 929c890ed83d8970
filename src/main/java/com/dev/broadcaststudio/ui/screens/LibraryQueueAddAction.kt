/*
 * Callback that appends the history entry's track to the end of StudioCore's current queue and
 * saves the new queue.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class LibraryQueueAddAction(
    private val context: Context,
    private val entry: com.dev.broadcaststudio.data.HistoryEntry,
) : () -> Unit {
    override fun invoke() {
        StudioCore.setQueue(context, StudioCore.queue.value + entry.track)
    }
}
