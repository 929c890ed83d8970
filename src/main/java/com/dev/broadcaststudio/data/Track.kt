/*
 * Track is an immutable library entry with a display name and round-trip JSON serialization
 * through org.json. toJson writes every field under its property name, and fromJson reads those
 * same keys back, so the key strings must stay identical in both places.
 */
package com.dev.broadcaststudio.data

import org.json.JSONObject

data class Track(
    val id: Long,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val path: String,
    val album: String = ""
) {
    /** "Artist — Title" display string; falls back to title if artist is blank or "<unknown>". */
    fun displayName(): String =
        if (artist.isBlank() || artist == "<unknown>") title else "$artist — $title"

    // ── Serialization ─────────────────────────────────────────────────────────

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("artist", artist)
        put("durationMs", durationMs)
        put("path", path)
        put("album", album)
    }

    companion object {
        /**
         * Missing keys never throw: id and durationMs become 0, title becomes "Unknown", and
         * artist, path and album become empty strings.
         */
        fun fromJson(o: JSONObject) = Track(
            id = o.optLong("id"),
            title = o.optString("title", "Unknown"),
            artist = o.optString("artist", ""),
            durationMs = o.optLong("durationMs"),
            path = o.optString("path", ""),
            album = o.optString("album", "")
        )
    }
}
