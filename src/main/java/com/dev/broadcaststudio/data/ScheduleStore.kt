/*
 * Saves the list of playlist schedules as one JSON array string under its own preferences key and
 * loads it back. Entries that are not objects are skipped, and the result is an empty list when
 * the key is absent or unparsable.
 */
package com.dev.broadcaststudio.data

import android.content.Context
import org.json.JSONArray

object ScheduleStore {
    private const val KEY = "playlist_schedules"

    fun load(context: Context): List<PlaylistSchedule> {
        val raw = Prefs.prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> PlaylistSchedule.fromJson(o) } }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Every call overwrites the whole stored list, and apply persists it asynchronously.
     */
    fun save(context: Context, list: List<PlaylistSchedule>) {
        val arr = JSONArray().apply { list.forEach { put(it.toJson()) } }
        Prefs.edit(context).putString(KEY, arr.toString()).apply()
    }
}
