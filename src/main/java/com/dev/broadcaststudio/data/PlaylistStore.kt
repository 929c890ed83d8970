/*
 * Persists playlists, effect-pad sources and ad file sources as JSON array strings under separate
 * keys in the shared preferences file from Prefs. Each load reads the stored string and parses it.
 * If the key is absent or the text fails to parse, it falls back to an empty list, or to four
 * empty pad slots. Each save rebuilds the whole array and replaces the old value through an
 * asynchronous apply.
 */
package com.dev.broadcaststudio.data

import android.content.Context
import org.json.JSONArray

object PlaylistStore {
    private const val KEY = "playlists"
    private const val KEY_PADS = "effect_pads"
    private const val KEY_ADS = "ad_files"

    fun load(context: Context): List<Playlist> {
        val raw = Prefs.prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            // Array entries that are not JSON objects are skipped instead of failing the whole
            // load.
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> Playlist.fromJson(o) } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun save(context: Context, playlists: List<Playlist>) {
        val arr = JSONArray().apply { playlists.forEach { put(it.toJson()) } }
        Prefs.edit(context).putString(KEY, arr.toString()).apply()
    }

    /** Saved pad sources, always 4 slots (missing ones are empty). */
    fun loadPads(context: Context): List<String> {
        val stored = Prefs.prefs(context).getString(KEY_PADS, null) ?: return List(4) { "" }
        return try {
            // An index past the end yields an empty string, so a stored array of two sources loads
            // as those two plus two empty slots. Entries beyond index 3 are ignored.
            val arr = JSONArray(stored)
            (0 until 4).map { arr.optString(it, "") }
        } catch (e: Exception) {
            List(4) { "" }
        }
    }

    fun savePads(context: Context, sources: List<String>) {
        // The list is written as given, with no trimming to four, so extra entries are stored but
        // never read back by loadPads.
        val arr = JSONArray().apply { sources.forEach { put(it) } }
        Prefs.edit(context).putString(KEY_PADS, arr.toString()).apply()
    }

    fun loadAds(context: Context): List<String> {
        val raw = Prefs.prefs(context).getString(KEY_ADS, null) ?: return emptyList()
        return try {
            // Blank entries are dropped, so an ad list saved with empty strings in it loads back
            // shorter.
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveAds(context: Context, sources: List<String>) {
        val arr = JSONArray().apply { sources.forEach { put(it) } }
        Prefs.edit(context).putString(KEY_ADS, arr.toString()).apply()
    }
}
