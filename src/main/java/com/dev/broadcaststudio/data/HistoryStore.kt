/*
 * Persists play history as a JSON array string in shared preferences and lists recorded files from
 * app storage. push builds the new list, saves it and returns it, so callers should keep the
 * returned list as the next existing value.
 */
package com.dev.broadcaststudio.data

import android.content.Context
import org.json.JSONArray
import java.io.File

object HistoryStore {
    private const val KEY = "history"
    private const val LIMIT = 50

    fun load(context: Context): List<HistoryEntry> {
        val raw = Prefs.prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(HistoryEntry::fromJson) }
        } catch (_: Exception) { emptyList() }
    }

    fun save(context: Context, entries: List<HistoryEntry>) {
        val arr = JSONArray()
        entries.take(LIMIT).forEach { arr.put(it.toJson()) }
        Prefs.edit(context).putString(KEY, arr.toString()).apply()
    }

    /** Prepend a track to history (most recent first), de-duplicated, trimmed. */
    fun push(context: Context, existing: List<HistoryEntry>, track: Track): List<HistoryEntry> {
        // Earlier entries with the same track id are removed before trimming, so replaying a track
        // moves it to the front; with 50 entries of distinct ids, the oldest one is dropped.
        val updated = (listOf(HistoryEntry(track, System.currentTimeMillis())) +
            existing.filterNot { it.track.id == track.id }).take(LIMIT)
        save(context, updated)
        return updated
    }

    // --- Recordings library -------------------------------------------------
    //
    // App-specific external storage, falling back to the internal files dir.
    fun recordingsDir(context: Context): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "Recordings")
    }

    /** Non-empty recording files, newest first. */
    fun listRecordings(context: Context): List<Recording> {
        val dir = recordingsDir(context)
        return dir.takeIf { it.exists() }
            ?.listFiles()
            ?.filter { it.isFile && it.length() > 0L }
            ?.sortedByDescending { it.lastModified() }
            ?.map { Recording(it, it.length(), it.lastModified()) }
            ?: emptyList()
    }
}
