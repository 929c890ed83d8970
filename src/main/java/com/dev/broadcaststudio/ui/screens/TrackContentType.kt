/*
 * Turns a per-track content type function into the index-based form, looking each index up in
 * items.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.Track

/** Maps a lazy list index to the content type of the track at that index. */
class TrackContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType runs.
     */
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
