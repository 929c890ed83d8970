/*
 * Stores a folder tree URI in shared preferences and scans that tree through DocumentFile for
 * audio files, turning each into a Track. queryFolder starts a recursive walk that appends into
 * one shared list, and a failure to open the tree gives an empty list.
 */
package com.dev.broadcaststudio.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/** Loads the user's chosen folder (SAF treeUri, persistable across restarts). */
object FolderLibrary {
    private const val KEY = "custom_folder"

    /**
     * Blank and missing values both read as no folder.
     */
    fun loadFolder(context: Context): String? =
        Prefs.prefs(context).getString(KEY, null)?.takeIf { it.isNotBlank() }

    fun saveFolder(context: Context, uri: String?) {
        Prefs.edit(context).putString(KEY, uri).apply()
    }

    fun folderName(context: Context, uriString: String): String = try {
        DocumentFile.fromTreeUri(context, Uri.parse(uriString))?.name ?: "Custom folder"
    } catch (_: Exception) { "Custom folder" }

    fun queryFolder(context: Context, uriString: String): List<Track> {
        val out = mutableListOf<Track>()
        try {
            val tree = DocumentFile.fromTreeUri(context, Uri.parse(uriString)) ?: return emptyList()
            walk(tree, out, 0)
        } catch (_: Exception) { return emptyList() }
        return out
    }

    private val AUDIO_EXT = listOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "opus")

    private fun walk(dir: DocumentFile, out: MutableList<Track>, depth: Int) {
        // Recursion covers the root plus six nested levels and stops once 2000 tracks are
        // collected; the count is only checked on entry to a folder, so one folder's files can
        // push the list past 2000.
        if (depth > 6 || out.size >= 2000) return
        // An unreadable folder is skipped without ending the rest of the scan.
        val entries = try { dir.listFiles() } catch (_: Exception) { return }
        for (f in entries) {
            if (f.isDirectory) walk(f, out, depth + 1) else {
                val name = f.name ?: continue
                val type = f.type ?: ""
                val ext = name.substringAfterLast('.', "").lowercase()
                // A file counts as audio if its MIME type starts with audio/ or its lowercased
                // extension is listed, so song.MP3 matches by extension alone.
                if (type.startsWith("audio/") || ext in AUDIO_EXT) {
                    val title = name.substringBeforeLast('.')
                    // The id comes from the URI string's hash, and the parent folder name fills
                    // the artist field.
                    out += Track(
                        id = f.uri.toString().hashCode().toLong(),
                        title = title,
                        artist = dir.name ?: "Custom folder",
                        durationMs = 0L,
                        path = f.uri.toString(),
                    )
                }
            }
        }
    }
}
