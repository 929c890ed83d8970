/*
 * GO LIVE through StudioCore and BroadcastService against a stand-in Icecast server on 127.0.0.1:
 * on air and stop, a refused source, failover to the backup after a drop, and the session limit.
 */
package com.dev.broadcaststudio.service

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.waitFor
import com.dev.broadcaststudio.data.ServerConfig
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Each test opens its own servers on free loopback ports; setUp resets the session limit, backup
 * server and flags, and tearDown stops any session and closes every server.
 */
@RunWith(RobolectricTestRunner::class)
class BroadcastServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Kept so tearDown can close them; closing makes the blocked accept throw, which ends that
     * server's accept thread.
     */
    private val servers = mutableListOf<ServerSocket>()
    /**
     * Audio bytes received across all sources; per-connection threads add to it while the test
     * thread reads it.
     */
    private val heard = AtomicLong()

    @Before fun setUp() {
        StudioCore.init(app)
        // A limit of 0 and an empty backup host with port 0 are written, so a limit or backup set
        // by another test does not carry over.
        StudioCore.setSessionLimit(app, 0)
        StudioCore.setBackupServer(app, "", 0)
        // listeners starts at -1, so waiting for 3 passes only after the status poll has answered.
        StudioCore.connecting.value = false; StudioCore.listeners.value = -1
    }

    @After fun tearDown() {
        StudioCore.session?.stop(); StudioCore.detachSession()
        servers.forEach { it.close() }
    }

    /**
     * Stand-in Icecast: the n-th source gets replies[n] (the last repeats), "DROP" meaning 200 then
     * a close after 2 KB of audio; status-json.xsl reports 3 listeners on /live.
     */
    private fun icecast(vararg replies: String): Int {
        // A backlog of 8 lets status polls and source connections queue at the same time.
        val ss = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1")).also { servers += it }
        // Counts PUT /live connections; each count picks the reply that connection gets.
        val sources = AtomicInteger()
        thread(isDaemon = true) {
            while (true) {
                // accept throws once tearDown closes the socket, which ends this loop.
                val s = try { ss.accept() } catch (_: Exception) { return@thread }
                thread(isDaemon = true) { s.use {
                    val ins = it.getInputStream(); val out = it.getOutputStream()
                    val head = head(ins)
                    // A status poll gets 3 listeners on /live; the check below then returns, and
                    // use closes the connection.
                    if (head.startsWith("GET /status-json.xsl")) out.write(("HTTP/1.0 200 OK\r\n\r\n" +
                        """{"icestats":{"source":{"listenurl":"http://127.0.0.1/live","listeners":3}}}""").toByteArray())
                    if (!head.startsWith("PUT /live")) return@use
                    // minOf clamps the index: with ("DROP", "HTTP/1.0 401 Unauthorized"), the
                    // first source gets DROP and the second and every later one gets the 401.
                    val reply = replies[minOf(sources.getAndIncrement(), replies.lastIndex)]
                    // DROP is answered with 200 so the client first goes on air before the
                    // connection closes.
                    out.write("${if (reply == "DROP") "HTTP/1.0 200 OK" else reply}\r\n\r\n".toByteArray())
                    // readNBytes blocks until 2048 bytes or end of stream; use then closes the
                    // socket, which the client sees as a dropped stream.
                    if (reply == "DROP") heard.addAndGet(ins.readNBytes(2048).size.toLong())
                    else if (reply.contains(" 200 ")) ByteArray(4096).let { b ->
                        generateSequence { ins.read(b).takeIf { n -> n >= 0 } }.forEach { n -> heard.addAndGet(n.toLong()) } }
                } }
            }
        }
        // The port goes to goLive, or to the backup setting.
        return ss.localPort
    }

    private fun head(ins: InputStream): String {
        val sb = StringBuilder()
        // break on -1 stops at end of stream, so a connection closed early yields a partial head
        // instead of looping.
        while (!sb.endsWith("\r\n\r\n")) sb.append(ins.read().takeIf { it >= 0 }?.toChar() ?: break)
        return sb.toString()
    }

    /** GO LIVE as the Studio tab does, then hand the recorded intent to the service. */
    private fun goLive(port: Int): ServiceController<BroadcastService> {
        // The config is set in memory only, pointing at this test's server.
        StudioCore.config.value = ServerConfig(host = "127.0.0.1", port = port, password = "hackme", useMp3 = true)
        StudioCore.startBroadcast(app)
        // connecting must already be true after startBroadcast alone, before the service has run.
        assertTrue(StudioCore.connecting.value)
        // The recorded START intent is handed to a newly built service, whose onStartCommand
        // starts the session.
        return Robolectric.buildService(BroadcastService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }


    @Test fun goLiveStreamsUntilStop() {
        val svc = goLive(icecast("HTTP/1.0 200 OK"))
        // All three must hold at once: on air, audio sent, and the poll's count of 3.
        waitFor { StudioCore.onAir.value && StudioCore.bytesSent.value > 0 && StudioCore.listeners.value == 3 }
        assertFalse(StudioCore.connecting.value)
        assertTrue(StudioCore.durationSec.value > 0 && heard.get() > 0)
        // The polled count must also be recorded as the chart's last entry.
        assertEquals(3, StudioCore.listenerChart.value.last().second)

        StudioCore.stopBroadcast(app)
        // stopBroadcast only records a stop intent; handing it to the service ends the session,
        // after which session is null.
        svc.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertFalse(StudioCore.onAir.value)
        assertNull(StudioCore.session)
    }

    @Test fun refusedSourceShowsTheServersReason() {
        goLive(icecast("HTTP/1.0 401 Authentication Required"))
        // connecting turns false once the attempt ends either way; the assertions then tell a
        // refusal from going on air.
        waitFor { !StudioCore.connecting.value }
        assertFalse(StudioCore.onAir.value)
        // The status quotes the server's full status line.
        assertEquals("Icecast rejected the source: HTTP/1.0 401 Authentication Required", StudioCore.status.value)
    }

    @Test fun droppedStreamFailsOverToBackupWhenMainRefuses() {
        // The backup starts first so its port is known before the main server is set.
        val backup = icecast("HTTP/1.0 200 OK")
        StudioCore.setBackupServer(app, "127.0.0.1", backup)
        // The main server's first source is dropped after 2 KB, and every reconnect gets 401, so
        // the only way back on air is the backup.
        goLive(icecast("DROP", "HTTP/1.0 401 Unauthorized"))
        // Being on air is not enough; the status must name the backup's port.
        waitFor { StudioCore.onAir.value && StudioCore.status.value == "On air at 127.0.0.1:$backup" }
    }

    @Test fun sessionLimitEndsTheBroadcast() {
        // The limit is 1 minute.
        StudioCore.setSessionLimit(app, 1)
        goLive(icecast("HTTP/1.0 200 OK"))
        waitFor { StudioCore.onAir.value }
        // idleFor advances the main looper's clock by 61 seconds, past the one-minute limit, and
        // runs the callbacks due by then without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(StudioCore.onAir.value)
        assertEquals("Session limit reached (1 min)", StudioCore.status.value)
    }
}
