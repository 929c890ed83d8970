/*
 * Reads the device's music from MediaStore into Tracks whose path is the item's content URI, and
 * keeps the play queue as a JSON array string under Prefs.KEY_QUEUE. A query that fails (for
 * example without the audio permission) gives an empty list, as does an absent or unparsable
 * queue.
 */
package com.dev.broadcaststudio.data

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import org.json.JSONArray

object LibraryRepository {

    fun queryTracks(context: Context): List<Track> {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM,
        )
        val out = mutableListOf<Track>()
        try {
            context.contentResolver.query(
                uri, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
                "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    out += Track(
                        id = id,
                        title = c.getString(1) ?: "Unknown",
                        artist = c.getString(2) ?: "",
                        durationMs = c.getLong(3),
                        path = ContentUris.withAppendedId(uri, id).toString(),
                        album = c.getString(4) ?: "",
                    )
                }
            }
        } catch (_: Exception) { return emptyList() }
        return out
    }

    fun saveQueue(context: Context, tracks: List<Track>) {
        val arr = JSONArray().apply { tracks.forEach { put(it.toJson()) } }
        Prefs.edit(context).putString(Prefs.KEY_QUEUE, arr.toString()).apply()
    }

    fun loadQueue(context: Context): List<Track> {
        val raw = Prefs.prefs(context).getString(Prefs.KEY_QUEUE, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Track::fromJson) }
        } catch (_: Exception) { emptyList() }
    }
}
