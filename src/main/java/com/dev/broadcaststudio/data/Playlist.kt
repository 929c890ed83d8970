/*
 * A named, ordered list of tracks with a unique string id. toJson writes the id, the name and
 * every track through Track.toJson; fromJson reads the same keys back, so a playlist round-trips
 * field for field through PlaylistStore.
 */
package com.dev.broadcaststudio.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class Playlist(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val tracks: List<Track> = emptyList(),
) {

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("tracks", JSONArray().apply { tracks.forEach { put(it.toJson()) } })
    }

    companion object {
        fun fromJson(o: JSONObject): Playlist {
            val arr = o.optJSONArray("tracks") ?: JSONArray()
            return Playlist(
                id = o.optString("id"),
                name = o.optString("name"),
                tracks = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Track::fromJson) },
            )
        }
    }
}
