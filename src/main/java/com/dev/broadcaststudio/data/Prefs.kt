/*
 * Gives central access to one private SharedPreferences file that every store in this package
 * reads and writes through prefs and edit. Server settings are kept as one flat key per
 * ServerConfig field. loadServer supplies a default for any key never written, so a fresh install
 * yields an Icecast config with that protocol's port, mount /live and 128 kbps. The other stores
 * keep their own keys in the same file, so key names must stay distinct across all of them.
 */
package com.dev.broadcaststudio.data

import android.content.Context
import android.content.SharedPreferences

/** Simple key/value settings backed by SharedPreferences. */
object Prefs {
    private const val FILE = "radio_studio"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun loadServer(context: Context): ServerConfig {
        val p = prefs(context)
        // An unknown protocol name makes valueOf throw, and the catch falls back to ICECAST
        // instead of failing the whole load.
        val protocol = try {
            ServerProtocol.valueOf(p.getString("protocol", ServerProtocol.ICECAST.name) ?: "")
        } catch (e: Exception) {
            ServerProtocol.ICECAST
        }
        // The port default comes from the protocol resolved above, so a saved protocol without a
        // saved port gets that protocol's defaultPort.
        return ServerConfig(
            protocol = protocol,
            host = p.getString("host", "") ?: "",
            port = p.getInt("port", protocol.defaultPort),
            mount = p.getString("mount", "/live") ?: "/live",
            username = p.getString("username", "source") ?: "source",
            password = p.getString("password", "") ?: "",
            streamId = p.getInt("streamId", 1),
            bitrate = p.getInt("bitrate", 128),
            sampleRate = p.getInt("sampleRate", 44100),
            channels = p.getInt("channels", 2),
            stationName = p.getString("stationName", "My Radio Station") ?: "My Radio Station",
            genre = p.getString("genre", "Various") ?: "Various",
            website = p.getString("website", "") ?: "",
            isPublic = p.getBoolean("isPublic", false),
            autoReconnect = p.getBoolean("autoReconnect", true),
            contentType = p.getString("contentType", "audio/aac") ?: "audio/aac",
            useMp3 = p.getBoolean("useMp3", false),
        )
    }

    /**
     * Writes every field through one editor, which apply persists asynchronously. The keys mirror
     * loadServer, so renaming one here requires the same change there.
     */
    fun saveServer(context: Context, cfg: ServerConfig) {
        prefs(context).edit()
            .putString("protocol", cfg.protocol.name)
            .putString("host", cfg.host)
            .putInt("port", cfg.port)
            .putString("mount", cfg.mount)
            .putString("username", cfg.username)
            .putString("password", cfg.password)
            .putInt("streamId", cfg.streamId)
            .putInt("bitrate", cfg.bitrate)
            .putInt("sampleRate", cfg.sampleRate)
            .putInt("channels", cfg.channels)
            .putString("stationName", cfg.stationName)
            .putString("genre", cfg.genre)
            .putString("website", cfg.website)
            .putBoolean("isPublic", cfg.isPublic)
            .putBoolean("autoReconnect", cfg.autoReconnect)
            .putString("contentType", cfg.contentType)
            .putBoolean("useMp3", cfg.useMp3)
            .apply()
    }

    /**
     * These keys are public for callers outside this object; within this file only KEY_LOOP is
     * used.
     */
    const val KEY_QUEUE = "queue"
    const val KEY_LAST_RECORDING = "last_recording"
    const val KEY_LOOP = "loop_mode"

    /** Returns the saved loop mode name, "ALL" by default. */
    fun loadLoopMode(context: Context): String =
        prefs(context).getString(KEY_LOOP, "ALL") ?: "ALL"

    /**
     * The mode string is stored unchecked, and loadLoopMode returns exactly what was saved.
     */
    fun saveLoopMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_LOOP, mode).apply()
    }

    /**
     * Changes made on the returned editor persist only after the caller calls apply or commit on
     * it.
     */
    fun edit(context: Context): SharedPreferences.Editor = prefs(context).edit()
}
