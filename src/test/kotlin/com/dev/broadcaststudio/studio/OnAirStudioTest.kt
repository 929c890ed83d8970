/*
 * On air through StudioCore and BroadcastService against a stand-in Icecast on 127.0.0.1: each track
 * that starts reaches /admin/metadata as the title, and Play after the broadcast stops plays
 * the current track off air; RECORD / STOP REC save the sent MP3
 * frames as Recordings/show_<stamp>.mp3 and list it.
 */
package com.dev.broadcaststudio.studio

import android.app.Application
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.waitFor
import com.dev.broadcaststudio.data.HistoryStore
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.service.BroadcastService
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OnAirStudioTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Port 0 lets the system pick a free port on the loopback address. The config reads it back as
     * localPort, and closing the socket in tearDown is what ends the accept loop below.
     */
    private val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    /**
     * The per-connection server threads append to this list while the test thread checks it, so it
     * is a copy-on-write list.
     */
    private val titles = CopyOnWriteArrayList<String>()

    @Before fun setUp() {
        // Each read reports the full requested size after sleeping as long as that many samples
        // last at 44.1 kHz in two channels: 4410 shorts are 2205 frames, and 2205 × 1000 / 44100 =
        // 50 ms. The buffer is left as it was.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {   // a quiet mic, in real time
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean) =
                size.also { Thread.sleep(it / 2 * 1000L / 44100) }
        } }
        thread(isDaemon = true) {   // stand-in Icecast: takes the source, keeps each metadata title
            // accept throws once tearDown closes the socket, and that ends this loop.
            while (true) { val s = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { s.use {
                    val ins = it.getInputStream(); val head = StringBuilder()
                    // Reads the request head one byte at a time up to the blank line. A closed
                    // stream breaks out early with whatever was read.
                    while (!head.endsWith("\r\n\r\n")) head.append(ins.read().takeIf { b -> b >= 0 }?.toChar() ?: break)
                    // Only a song= parameter counts as a title, and it is URL-decoded first.
                    // Requests without one leave the list unchanged.
                    Regex("song=([^& ]*)").find(head)?.let { m -> titles += URLDecoder.decode(m.groupValues[1], "UTF-8") }
                    it.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".toByteArray())
                    // A source PUT to /live is drained until the sender closes, so streaming never
                    // blocks. Other requests end right after the reply.
                    if (head.startsWith("PUT /live")) ins.transferTo(OutputStream.nullOutputStream())
                } }
            }
        }
        StudioCore.init(app)
        // Each test starts neither connecting nor with a current queue position.
        StudioCore.connecting.value = false; StudioCore.queueIndex.value = -1
    }

    @After fun tearDown() {
        // Stops and detaches any live session before closing the socket, then empties the queue so
        // nothing stays queued for the next test.
        StudioCore.session?.stop(); StudioCore.detachSession(); server.close()
        StudioCore.setQueue(app, emptyList())
    }

    private fun goLive(kbps: Int = 128) = run {
        StudioCore.config.value = ServerConfig(host = "127.0.0.1", port = server.localPort, password = "hackme", useMp3 = true, bitrate = kbps)
        StudioCore.startBroadcast(app)
        // Robolectric only records service starts. The recorded intents are drained and the last
        // one, the START queued by startBroadcast, is used to build the service by hand. last()
        // throws if nothing was queued.
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        // The controller is returned so later intents reach the same service instance. The wait
        // allows 15 s for onAir to turn true.
        Robolectric.buildService(BroadcastService::class.java, start).create().startCommand(0, 1)
            .also { waitFor(15_000) { StudioCore.onAir.value } }
    }


    @Test fun eachTrackThatStartsIsSentAsTheTitle() {
        // Twenty seconds of 44.1 kHz stereo 16-bit audio: 44100 × 4 × 20 = 3,528,000 bytes, shared
        // by both tracks.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/a.raw"),
            MediaFormat.createAudioFormat("audio/raw", 44100, 2), ByteArray(44100 * 4 * 20))
        StudioCore.setQueue(app, listOf(Track(1, "First", "Ann", 20_000, "/music/a.raw"), Track(2, "Second", "Bob", 20_000, "/music/a.raw")))
        val service = goLive()
        StudioCore.playIndex(app, 0)
        // A title arrives as artist, dash, song title.
        waitFor(15_000) { "Ann — First" in titles }
        StudioCore.next(app)
        waitFor(15_000) { "Bob — Second" in titles }
        // off air again, Play starts the current track on the preview engine
        StudioCore.stopBroadcast(app)
        // The intent queued by stopBroadcast goes to the same service as its second start, with id
        // 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        StudioCore.playOrPause(app)
        assertEquals("Preview (off air)", StudioCore.status.value)
        assertEquals("Bob — Second", StudioCore.nowPlaying.value)
    }

    @Test fun recordOnAirSavesTheSentMp3AndListsIt() {
        // Before going on air, recording is refused with a status message and no file.
        StudioCore.toggleRecording(app)
        assertEquals("Go on air first — recording archives the live stream", StudioCore.status.value)
        goLive(96)
        StudioCore.toggleRecording(app)
        // The file name is read from the status text, so the status must keep the "Recording to "
        // prefix.
        val name = StudioCore.status.value.removePrefix("Recording to ")
        val file = File(HistoryStore.recordingsDir(app), name)
        // 4000 bytes is more than twelve 313-byte frames, so the archive is receiving the stream.
        waitFor(15_000) { file.length() > 4000 }
        StudioCore.toggleRecording(app)
        assertEquals("Saved $name", StudioCore.status.value)
        // The recordings list must hold exactly this one file.
        assertEquals(listOf(name), StudioCore.recordings.value.map { it.name })
        assertTrue(name.matches(Regex("show_\\d{8}_\\d{6}\\.mp3")))
        // MPEG-1 Layer III, 96 kbps, 44.1 kHz: a frame header at the start, and each frame a frame's
        // length after the one before, to the end of the file
        val b = file.readBytes()
        var pos = 0
        while (pos < b.size) {
            // 0xFF 0xFB is the MPEG sync word with MPEG-1, Layer III and no CRC. Bytes are masked
            // to unsigned before comparing.
            assertEquals(listOf(0xFF, 0xFB), listOf(b[pos], b[pos + 1]).map { it.toInt() and 0xFF })
            // A Layer III frame is 144 × bitrate / sample rate bytes plus the padding bit, which
            // is bit 1 of the third header byte. Here 144 × 96000 / 44100 = 313 in integer
            // arithmetic, so each frame is 313 or 314 bytes.
            pos += 144 * 96_000 / 44100 + (b[pos + 2].toInt() shr 1 and 1)
        }
        // Landing exactly on the end means the file holds only whole frames.
        assertEquals(b.size, pos)
    }
}
