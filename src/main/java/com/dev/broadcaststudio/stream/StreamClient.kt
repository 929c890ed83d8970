/*
 * Pushes encoded audio to an Icecast or SHOUTcast server as a source over one raw TCP socket.
 * connect must succeed before write: it opens the socket, runs the protocol's handshake under a
 * read timeout, then clears the timeout for streaming. The socket and its two streams are shared
 * state, set together in connect and cleared together by closeQuietly. readLine reads handshake
 * replies byte by byte from that input stream. updateMetadata sends titles over separate HTTP
 * requests on background threads.
 */
package com.dev.broadcaststudio.stream

import android.util.Base64
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.ServerProtocol
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Client de salida para difundir el audio codificado a un servidor
 * Icecast o SHOUTcast (v1 / v2). Solo contempla el ENVÍO de
 * fuentes, no la lista de oyentes del servidor.
 */
class StreamClient(private val cfg: ServerConfig) {

    /**
     * Null until connect succeeds and again after close; out and ins follow the same lifecycle.
     */
    private var socket: Socket? = null
    private var out: OutputStream? = null
    private var ins: InputStream? = null

    /**
     * Volatile so another thread can poll progress; counts only bytes accepted by write.
     */
    @Volatile
    var bytesSent: Long = 0
        private set

    /**
     * True only after a handshake finished without throwing; any failure or close resets it.
     */
    @Volatile
    var connected: Boolean = false
        private set

    /** Abre el socket y realiza el saludo según el protocolo configurado. */
    fun connect() {
        val s = Socket()
        try {
            // Trimming keeps stray spaces in the configured host from breaking resolution.
            s.connect(InetSocketAddress(cfg.host.trim(), cfg.port), CONNECT_TIMEOUT_MS)
            s.tcpNoDelay = true
            // Bounds each handshake read so a silent server cannot hang connect.
            s.soTimeout = HANDSHAKE_TIMEOUT_MS
            socket = s
            out = s.getOutputStream()
            ins = s.getInputStream()
            when (cfg.protocol) {
                ServerProtocol.ICECAST -> handshakeIcecast()
                ServerProtocol.SHOUTCAST_V1, ServerProtocol.SHOUTCAST_V2 -> handshakeShoutcast()
            }
            // Zero lets reads block without limit once streaming starts.
            s.soTimeout = 0
            connected = true
        } catch (ex: Exception) {
            // Releases the partial socket before rethrowing, so a failed connect leaves the same
            // empty state as a fresh client.
            closeQuietly()
            throw IOException(ex.message ?: "Could not reach ${cfg.host}:${cfg.port}")
        }
    }

    // --- Handshake Icecast: HTTP PUT con autorización Basic -----------------
    private fun handshakeIcecast() {
        val o = out ?: throw IOException("Socket not open")
        // A blank username falls back to the "source" account.
        val user = cfg.username.ifBlank { "source" }
        // NO_WRAP keeps the Base64 credentials on one line, since a line break would split the
        // header.
        val auth = Base64.encodeToString(
            "$user:${cfg.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP
        )
        val req = buildString {
            // The header block ends with an empty line, after which the same connection carries
            // the raw audio body.
            append("PUT ${cfg.normalizedMount()} HTTP/1.1\r\n")
            append("Host: ${cfg.host}:${cfg.port}\r\n")
            append("User-Agent: RadioStudio/1.0\r\n")
            append("Authorization: Basic $auth\r\n")
            append("Content-Type: ${cfg.contentType}\r\n")
            append("ice-name: ${cfg.stationName}\r\n")
            append("ice-genre: ${cfg.genre}\r\n")
            if (cfg.website.isNotBlank()) append("ice-url: ${cfg.website}\r\n")
            append("ice-public: ${if (cfg.isPublic) 1 else 0}\r\n")
            append("ice-bitrate: ${cfg.bitrate}\r\n")
            append(
                "ice-audio-info: ice-samplerate=${cfg.sampleRate};ice-channels=${cfg.channels};" +
                    "ice-bitrate=${cfg.bitrate}\r\n"
            )
            append("Connection: keep-alive\r\n")
            append("\r\n")
        }
        o.write(req.toByteArray(Charsets.UTF_8))
        o.flush()

        // Puede llegar un "HTTP/1.1 100 Continue" seguido del final de cabeceras.
        var status = readLine() ?: throw IOException("Server closed the connection")
        // An interim 100 status is followed by its blank line, so two more lines are read to reach
        // the final status.
        if (status.contains(" 100 ")) {
            readLine() // línea vacía del 100 Continue
            status = readLine() ?: throw IOException("Server closed the connection")
        }
        // Any status line containing 200 is accepted; anything else aborts connect through its
        // catch block.
        if (!status.contains("200")) {
            throw IOException("Icecast rejected the source: ${status.trim()}")
        }
    }

    // --- Handshake SHOUTcast v1/v2: contraseña en texto plano ---------------
    private fun handshakeShoutcast() {
        val o = out ?: throw IOException("Socket not open")
        // For v2 with a stream ID above 1 the ID is appended, e.g. secret:#2; ID 1 or v1 sends the
        // bare password.
        val pass = if (cfg.protocol == ServerProtocol.SHOUTCAST_V2 && cfg.streamId > 1) {
            "${cfg.password}:#${cfg.streamId}" // contraseña de fuente por ID (v2)
        } else {
            cfg.password
        }
        o.write("$pass\r\n".toByteArray(Charsets.UTF_8))
        o.flush()

        // El servidor responde "OK2" si acepta la contraseña, seguido de
        // líneas de cabecera hasta una línea vacía.
        val resp = readLine() ?: throw IOException("No answer from the SHOUTcast server")
        if (!resp.startsWith("OK2")) {
            throw IOException("SHOUTcast refused the password: ${resp.trim()}")
        }
        // Consumir hasta la línea vacía y enviar las cabeceras icy.
        while (true) {
            // Skips header lines until a blank line or end of stream.
            val line = readLine() ?: break
            if (line.isBlank()) break
        }
        // These headers go out after the server's reply and before any audio.
        val meta = buildString {
            append("icy-name: ${cfg.stationName}\r\n")
            append("icy-genre: ${cfg.genre}\r\n")
            if (cfg.website.isNotBlank()) append("icy-url: ${cfg.website}\r\n")
            append("icy-pub: ${if (cfg.isPublic) 1 else 0}\r\n")
            append("icy-br: ${cfg.bitrate}\r\n")
            append("content-type: ${cfg.contentType}\r\n")
            append("\r\n")
        }
        o.write(meta.toByteArray(Charsets.UTF_8))
        o.flush()
    }

    /** Envía un bloque de audio codificado. Lanza IOException si no hay conexión o falla el envío. */
    fun write(data: ByteArray, offset: Int, length: Int) {
        // Writes straight to the socket, so a slow network blocks the caller; bytesSent grows only
        // after the write returns.
        val o = out ?: throw IOException("Not connected")
        o.write(data, offset, length)
        bytesSent += length
    }

    /** Actualiza el título en directo sobre una conexión aparte (no bloquea el audio). */
    fun updateMetadata(song: String) {
        // Each call starts its own daemon thread, so audio never waits on the request and the
        // thread does not keep the process alive.
        Thread {
            try {
                // Encoding keeps a title like "A & B" from splitting the query: it becomes
                // A+%26+B.
                val enc = java.net.URLEncoder.encode(song, "UTF-8")
                val mount = java.net.URLEncoder.encode(cfg.normalizedMount(), "UTF-8")
                val urlStr = if (cfg.protocol == ServerProtocol.ICECAST) {
                    "http://${cfg.host}:${cfg.port}/admin/metadata?" +
                        "mount=$mount&mode=updinfo&song=$enc&charset=UTF-8"
                } else {
                    "http://${cfg.host}:${cfg.port}/admin.cgi?" +
                        "pass=${java.net.URLEncoder.encode(cfg.password, "UTF-8")}" +
                        "&mode=updinfo&song=$enc" +
                        "&sid=${cfg.streamId}"
                }
                val conn = java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.requestMethod = "GET"

                // Only Icecast sends Basic credentials, built as in the handshake.
                if (cfg.protocol == ServerProtocol.ICECAST) {
                    val user = cfg.username.ifBlank { "source" }
                    val auth = Base64.encodeToString(
                        "$user:${cfg.password}".toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    )
                    conn.setRequestProperty("Authorization", "Basic $auth")
                }

                // Reading responseCode sends the request; its value is not checked.
                conn.responseCode
                conn.inputStream?.close()
                conn.disconnect()
            } catch (_: Exception) {
                // ignorar silenciosamente
            }
        }.apply { isDaemon = true }.start()
    }

    fun close() {
        // Cleared first so pollers see the disconnect before teardown.
        connected = false
        closeQuietly()
    }

    private fun closeQuietly() {
        // Each step is guarded separately so a failing flush still lets the socket close.
        try { out?.flush() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        out = null
        ins = null
        connected = false
    }

    /** Lee una línea (terminada en \n) directamente desde el stream. */
    private fun readLine(): String? {
        // Returns null when not connected, which the handshakes treat as a closed connection.
        val i = ins ?: return null
        val sb = StringBuilder()
        while (true) {
            val b = i.read()
            // End of stream yields the partial line if any, otherwise null.
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString()
            // Dropping carriage returns makes CRLF and bare LF lines read the same; each byte
            // becomes one char.
            if (b != '\r'.code) sb.append(b.toChar())
            // Stops after 513 characters, leaving the rest of that line for the next call.
            if (sb.length > 512) return sb.toString() // guarda de longitud
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 8000
        private const val HANDSHAKE_TIMEOUT_MS = 8000
    }
}
