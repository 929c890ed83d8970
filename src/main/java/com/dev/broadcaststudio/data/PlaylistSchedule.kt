/*
 * One schedule rule: play a playlist from start to end ("HH:mm") on the listed weekdays (digits
 * 1=Mon..7=Sun), optionally going live and recording. toJson and fromJson use the property names
 * as keys, so a rule round-trips through ScheduleStore.
 */
package com.dev.broadcaststudio.data

import org.json.JSONObject
import java.util.UUID

data class PlaylistSchedule(
    val id: String = UUID.randomUUID().toString(),
    val playlistId: String,
    val start: String,
    val end: String,
    val goLive: Boolean,
    val days: String = "1234567",
    val record: Boolean,
    val enabled: Boolean = true,
) {

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("playlistId", playlistId)
        put("start", start)
        put("end", end)
        put("goLive", goLive)
        put("days", days)
        put("record", record)
        put("enabled", enabled)
    }

    companion object {
        fun fromJson(o: JSONObject) = PlaylistSchedule(
            id = o.optString("id"),
            playlistId = o.optString("playlistId"),
            start = o.optString("start", "00:00"),
            end = o.optString("end", "23:59"),
            goLive = o.optBoolean("goLive"),
            days = o.optString("days", "1234567"),
            record = o.optBoolean("record"),
            enabled = o.optBoolean("enabled", true),
        )
    }
}
