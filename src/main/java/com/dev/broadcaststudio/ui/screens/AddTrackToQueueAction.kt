/*
 * Binds a context and a track into a no-argument callback that builds a new list from StudioCore's
 * current queue with the track appended, then passes it to setQueue.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Track

internal class AddTrackToQueueAction(
    private val context: Context,
    private val track: Track,
) : () -> Unit {
    override fun invoke() = StudioCore.setQueue(context, StudioCore.queue.value + track)
}
