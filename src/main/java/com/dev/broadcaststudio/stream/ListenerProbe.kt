/*
 * Reads the listener count for the configured mount from the server's status-json.xsl endpoint.
 * fetch does a GET with 4-second timeouts and hands the body to parse, which walks
 * icestats.source; every failure path returns -1 instead of throwing.
 */
package com.dev.broadcaststudio.stream

import com.dev.broadcaststudio.data.ServerConfig

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

object ListenerProbe {
    fun fetch(cfg: ServerConfig): Int {
        return try {
            val conn = (URL("http://${cfg.host}:${cfg.port}/status-json.xsl").openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 4000
                requestMethod = "GET"
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            parse(body, cfg.normalizedMount())
        } catch (e: Exception) {
            -1
        }
    }

    private fun parse(body: String, mount: String): Int {
        return try {
            val json = JSONObject(body)
            val icestats = json.optJSONObject("icestats") ?: return -1
            val sources = icestats.opt("source")
            // source may be a single object or an array; both become a list, and anything else
            // becomes an empty one.
            val list = when (sources) {
                is JSONArray -> (0 until sources.length()).mapNotNull { sources.optJSONObject(it) }
                is JSONObject -> listOf(sources)
                else -> emptyList()
            }
            if (list.isEmpty()) return -1
            // Picks the source whose listenurl contains the mount, else the first source, so a
            // mismatched mount still yields a count.
            val match = list.firstOrNull { it.optString("listenurl").contains(mount) } ?: list.first()
            match.optInt("listeners", -1)
        } catch (e: Exception) {
            -1
        }
    }
}
