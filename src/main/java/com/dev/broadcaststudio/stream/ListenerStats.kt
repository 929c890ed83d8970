/*
 * Fetches the listener count by scraping the server's status page with a regex or string slicing,
 * not a JSON parser. fetch dispatches on protocol, treating anything other than ICECAST as
 * SHOUTCAST, and both paths go through http. A blank host, a non-2xx reply, a parse miss or an
 * exception all give -1.
 */
package com.dev.broadcaststudio.stream

import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.ServerProtocol

import java.net.HttpURLConnection
import java.net.URL

object ListenerStats {
    fun fetch(cfg: ServerConfig): Int {
        if (cfg.host.isBlank()) return -1
        return try {
            when (cfg.protocol) {
                ServerProtocol.ICECAST -> fetchIcecast(cfg)
                else -> fetchShoutcast(cfg)
            }
        } catch (_: Exception) {
            -1
        }
    }

    private fun fetchIcecast(cfg: ServerConfig): Int {
        val body = http("http://${cfg.host}:${cfg.port}/status-json.xsl") ?: return -1
        val mount = cfg.normalizedMount()
        // Try to scope to the active mount block; fall back to first listeners field
        val mountIdx = body.indexOf("\"$mount\"")
        val window = if (mountIdx >= 0) body.substring(mountIdx) else body
        val regex = Regex("\"listeners\"\\s*:\\s*(\\d+)")
        return regex.find(window)?.groupValues?.get(1)?.toIntOrNull()
            ?: regex.find(body)?.groupValues?.get(1)?.toIntOrNull()
            ?: -1
    }

    private fun fetchShoutcast(cfg: ServerConfig): Int {
        val body = http("http://${cfg.host}:${cfg.port}/7.html") ?: return -1
        // Comma-separated values inside <body>; the first field is the listener count
        val start = body.indexOf("<body>")
        val end = body.indexOf("</body>")
        val slice = if (start >= 0 && end > start) body.substring(start + "<body>".length, end) else body
        // Takes the first comma-separated field, so a body of "3,1,5" gives 3; a non-numeric field
        // gives -1.
        return slice.split(",").getOrNull(0)?.trim()?.toIntOrNull() ?: -1
    }

    private fun http(url: String, ): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "RadioStudio/1.0")
        return try {
            // A non-2xx reply returns null without reading the body, and disconnect runs either
            // way.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
