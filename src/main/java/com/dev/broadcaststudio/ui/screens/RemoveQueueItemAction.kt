/*
 * Removes one entry from the queue by position and passes the shortened list to
 * StudioCore.setQueue.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context

import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Track

internal class RemoveQueueItemAction(
    val queue: List<Track>,
    val index: Int,
    val context: Context,
) :
    Function0<Unit> {
    override fun invoke() {
        // Works on a copy so the captured list stays unchanged; removeAt throws unless index is
        // within 0 until size.
        val list = queue.toMutableList()
        list.removeAt(index)
        StudioCore.setQueue(
            tracks = list,
            context = context,
        )
    }
}
