/*
 * Keeps the latest diagnostic lines in a bounded in-memory queue, each prefixed with a wall-clock
 * time and tag, and can write them to a file with the last crash text appended.
 */
package com.dev.broadcaststudio.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** In-memory ring buffer of broadcast diagnostics for in-app debugging + dumping. */
object Diag {
    private val lines = ArrayDeque<String>()
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.US)
    private const val MAX_LINES = 400

    @Synchronized
    fun log(tag: String, message: String) {
        lines.addLast("${stamp.format(Date())} [$tag] $message")
        // Drops the oldest entries so that at most 400 lines are kept; the shared SimpleDateFormat
        // is only used inside this synchronized method.
        while (lines.size > MAX_LINES) lines.removeFirst()
    }

    @Synchronized
    fun recent(count: Int = 120): List<String> {
        val all = lines.toList()
        // Returns a copy; with 400 lines stored and the default count, only the newest 120 come
        // back.
        return if (all.size <= count) all else all.takeLast(count)
    }

    @Synchronized
    fun dump(): String = lines.joinToString("\n")

    /** Write the full diag (+ last crash, if any) to a file. */
    fun saveToFile(context: Context): File? {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val out = File(dir, "radio-studio-log.txt")
        // Any read or write failure yields null instead of the file.
        return try {
            val crash = File(context.filesDir, "crash-last.txt")
            val text = buildString {
                append(dump())
                if (crash.exists()) {
                    append("\n")
                    append("==== last crash ====")
                    append("\n")
                    append(crash.readText())
                }
            }
            out.writeText(text)
            out
        } catch (_: Exception) { null }
    }
}
