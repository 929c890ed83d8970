/*
 * Holds every stream setting as an immutable data class with defaults, and derives a listener URL
 * and a validity check from them. normalizedMount adds a leading "/" when one is missing, and
 * listenerUrl uses it only for Icecast. SHOUTcast variants point at the server root instead.
 * isValid checks only for a non-blank host, a port in 1..65535 and a non-empty password.
 */
package com.dev.broadcaststudio.data

/**
 * All server / stream configuration in one place.
 */
data class ServerConfig(
    val protocol: ServerProtocol = ServerProtocol.ICECAST,
    val host: String = "",
    val port: Int = ServerProtocol.ICECAST.defaultPort,
    val mount: String = "/live",            // Icecast mount point (with leading /)
    val username: String = "source",        // Icecast source username
    val password: String = "",
    val streamId: Int = 1,                  // SHOUTcast v2 stream id
    val bitrate: Int = 128,                 // kbps
    val sampleRate: Int = 44100,
    val channels: Int = 2,
    val stationName: String = "My Radio Station",
    val genre: String = "Various",
    val website: String = "",
    val isPublic: Boolean = false,
    val autoReconnect: Boolean = true,
    val contentType: String = "audio/aac",
    val useMp3: Boolean = false
) {
    /** Normalize mount so it always starts with "/" */
    fun normalizedMount(): String = if (mount.startsWith("/")) mount else "/$mount"

    /** Listener URL */
    fun listenerUrl(): String {
        val base = "http://$host:$port"
        return when (protocol) {
            // With mount "live" and port 8000, the URL ends ":8000/live".
            ServerProtocol.ICECAST -> "$base${normalizedMount()}"
            else -> "$base/"
        }
    }

    /** Basic validation */
    fun isValid(): Boolean =
        host.isNotBlank() &&
        port in 1..65535 &&
        password.isNotEmpty()
}
