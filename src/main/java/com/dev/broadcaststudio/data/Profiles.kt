/*
 * Converts a ServerConfig to and from a flat JSONObject whose keys and defaults match the ones
 * Prefs uses for the single saved server. Because of this, a stored profile round-trips field for
 * field.
 */
package com.dev.broadcaststudio.data

import org.json.JSONObject

fun ServerConfig.toJson(): JSONObject = JSONObject().apply {
    put("protocol", protocol.name)
    put("host", host)
    put("port", port)
    put("mount", mount)
    put("username", username)
    put("password", password)
    put("streamId", streamId)
    put("bitrate", bitrate)
    put("sampleRate", sampleRate)
    put("channels", channels)
    put("stationName", stationName)
    put("genre", genre)
    put("website", website)
    put("isPublic", isPublic)
    put("autoReconnect", autoReconnect)
    put("contentType", contentType)
    put("useMp3", useMp3)
}

fun serverConfigFromJson(o: JSONObject): ServerConfig {
    // A missing protocol key yields the ICECAST name. An unknown name throws in valueOf and is
    // caught, falling back to the same value.
    val protocol = try {
        ServerProtocol.valueOf(o.optString("protocol", ServerProtocol.ICECAST.name))
    } catch (e: Exception) {
        ServerProtocol.ICECAST
    }
    // The opt getters fill each absent key with the same default loadServer uses, so JSON lacking
    // some fields still produces a complete config.
    return ServerConfig(
        protocol = protocol,
        host = o.optString("host", ""),
        port = o.optInt("port", protocol.defaultPort),
        mount = o.optString("mount", "/live"),
        username = o.optString("username", "source"),
        password = o.optString("password", ""),
        streamId = o.optInt("streamId", 1),
        bitrate = o.optInt("bitrate", 128),
        sampleRate = o.optInt("sampleRate", 44100),
        channels = o.optInt("channels", 2),
        stationName = o.optString("stationName", "My Radio Station"),
        genre = o.optString("genre", "Various"),
        website = o.optString("website", ""),
        isPublic = o.optBoolean("isPublic", false),
        autoReconnect = o.optBoolean("autoReconnect", true),
        contentType = o.optString("contentType", "audio/aac"),
        useMp3 = o.optBoolean("useMp3", false),
    )
}
