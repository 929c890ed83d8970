/*
 * Serializes a played track with its timestamp to JSON; fromJson returns null when the nested
 * track object is missing, and reads an absent playedAt as 0.
 */
package com.dev.broadcaststudio.data

import org.json.JSONObject

data class HistoryEntry(val track: Track, val playedAt: Long) {

    fun toJson(): JSONObject = JSONObject().apply {
        put("playedAt", playedAt)
        put("track", track.toJson())
    }

    companion object {
        fun fromJson(o: JSONObject): HistoryEntry? {
            val t = o.optJSONObject("track") ?: return null
            return HistoryEntry(Track.fromJson(t), o.optLong("playedAt"))
        }
    }
}
