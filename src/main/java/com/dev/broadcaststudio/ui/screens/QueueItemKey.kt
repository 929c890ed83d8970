/*
 * Builds lazy-list item keys such as "q-7-2" for track id 7 at index 2.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.Track

internal object QueueItemKey :
    Function2<Int, Track, Any> {
    override fun invoke(
        index: Int,
        track: Track
    ): Any {
        // The index keeps keys distinct when one track is queued twice.
        return "q-${track.id}-$index"
    }
}
