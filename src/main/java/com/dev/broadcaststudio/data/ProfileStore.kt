/*
 * Keeps up to MAX server profiles as a JSON array of ServerConfig objects, encoded and decoded by
 * the helpers in Profiles.kt. An absent or unparsable value loads as an empty list.
 */
package com.dev.broadcaststudio.data

import android.content.Context
import org.json.JSONArray

object ProfileStore {
    private const val KEY = "profiles"
    const val MAX = 5

    fun load(context: Context): List<ServerConfig> {
        val raw = Prefs.prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> serverConfigFromJson(o) } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun save(context: Context, profiles: List<ServerConfig>) {
        // take(MAX) drops any profiles past the fifth, so a list of 7 saves only the first 5.
        val arr = JSONArray().apply { profiles.take(MAX).forEach { put(it.toJson()) } }
        Prefs.edit(context).putString(KEY, arr.toString()).apply()
    }
}
