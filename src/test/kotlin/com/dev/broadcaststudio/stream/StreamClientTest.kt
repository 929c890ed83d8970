/*
 * StreamClient's source handshakes against servers the test starts on 127.0.0.1: an Icecast PUT
 * that is accepted and streams, one that is refused with the server's reason, and a SHOUTcast v2
 * password with its stream id.
 */
package com.dev.broadcaststudio.stream

import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.ServerProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class StreamClientTest {

    /** One-connection server: reads the request (SHOUTcast: the password line), answers [reply],
     *  skips the icy header block (SHOUTcast), then counts the audio bytes. Completes with the
     *  request lines and that count. */
    private fun server(reply: String, shout: Boolean = false): Pair<Int, CompletableFuture<Pair<List<String>, Int>>> {
        val ss = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val done = CompletableFuture<Pair<List<String>, Int>>()
        thread(isDaemon = true) {
            ss.use { ss.accept().use { s ->
                val r = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                val block = { generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList() }
                val lines = if (shout) listOf(r.readLine()) else block()
                s.getOutputStream().apply { write(reply.toByteArray()); flush() }
                if (shout) block()
                var n = 0
                while (r.read() >= 0) n++
                done.complete(lines to n)
            } }
        }
        return ss.localPort to done
    }

    private fun cfg(port: Int, protocol: ServerProtocol = ServerProtocol.ICECAST) = ServerConfig(
        protocol = protocol, host = "127.0.0.1", port = port, mount = "live",
        password = "hackme", streamId = 2, contentType = "audio/mpeg",
    )

    @Test fun icecastAcceptsSourceAndAudio() {
        val (port, req) = server("HTTP/1.0 200 OK\r\n\r\n")
        val result = ConnectionTester.test(cfg(port))
        assertEquals(TestResult(true, "Connected to 127.0.0.1:$port successfully."), result)
        val (lines, bytes) = req.get()
        assertEquals("PUT /live HTTP/1.1", lines[0])
        assertTrue("Authorization: Basic c291cmNlOmhhY2ttZQ==" in lines) // source:hackme
        assertTrue("Content-Type: audio/mpeg" in lines)
        assertEquals(512, bytes)
    }

    @Test fun icecastRefusalGivesServerReason() {
        val (port, _) = server("HTTP/1.0 401 Authentication Required\r\n\r\nYou need to authenticate\r\n")
        val result = ConnectionTester.test(cfg(port))
        assertFalse(result.ok)
        assertEquals("Icecast rejected the source: HTTP/1.0 401 Authentication Required", result.message)
    }

    @Test fun shoutcastV2SendsPasswordWithStreamId() {
        val (port, req) = server("OK2\r\nicy-caps:11\r\n\r\n", shout = true)
        val client = StreamClient(cfg(port, ServerProtocol.SHOUTCAST_V2))
        client.connect()
        client.write(ByteArray(1000), 0, 1000)
        client.close()
        val (lines, bytes) = req.get()
        assertEquals(listOf("hackme:#2"), lines)
        assertEquals(1000, bytes)
        assertEquals(1000L, client.bytesSent)
    }
}
