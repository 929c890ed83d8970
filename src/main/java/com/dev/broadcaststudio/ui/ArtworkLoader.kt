/*
 * Resolves a track to its embedded artwork bitmap through one synchronized, size-bounded
 * process-wide cache. A miss decodes the file once and stores the result, including a null, so
 * later calls return it without touching the file.
 */
package com.dev.broadcaststudio.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.dev.broadcaststudio.data.Track

/**
 * Single, cached source for a track's embedded artwork.
 *
 * Artwork is extracted with [MediaMetadataRetriever.getEmbeddedPicture] and kept in one
 * synchronized process-wide cache keyed by track id; callers resolve a [Track] to a [Bitmap?]
 * through it (a null means "this track has no image").
 */
object ArtworkLoader {

    private const val MAX_ENTRIES = 24

    private val cache = LinkedHashMap<Long, Bitmap?>()  // trackId -> bitmap (null = track has no artwork image)

    // Returns this track's artwork Bitmap, decoding from the file's embedded image, or null if
    // the track has none / unreadable. Synchronized so concurrent callers never decode the same
    // file twice; a miss costs one MediaMetadataRetriever pass, a hit costs just a map lookup.
    @Synchronized
    fun load(context: Context, track: Track): Bitmap? {
        // This is a membership test rather than a null check, so a cached null also counts as a
        // hit and is not decoded again.
        if (track.id in cache) return cache[track.id]

        var retriever: MediaMetadataRetriever? = null
        val bitmap = try {
            retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(track.path)          // real filesystem path
            } catch (e: Exception) {
                // Only content URI strings get the second attempt; any other path rethrows into
                // the outer catch.
                if (!track.path.startsWith("content://")) throw e
                retriever.setDataSource(context, Uri.parse(track.path))  // content URI
            }
            retriever.embeddedPicture?.takeIf { it.isNotEmpty() }
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            // Any failure is cached as null below, so that file is not retried until the cache is
            // cleared.
            null
        } finally {
            // Release errors are swallowed so they cannot replace the result already computed.
            try { retriever?.release() } catch (_: Exception) {}
        }

        // Coarse bound rather than true LRU: the whole cache is dropped once it is full.
        if (cache.size >= MAX_ENTRIES) cache.clear()
        cache[track.id] = bitmap
        return bitmap
    }
}
