/*
 * A playlist rule's block and the on-air timer through StudioCore and BroadcastService,
 * against a stand-in Icecast on 127.0.0.1; the windows are built around the wall clock.
 */
package com.dev.broadcaststudio.core

import android.app.Application
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.waitFor
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.service.BroadcastService
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A backlog of 4 and the loop in setUp let the service connect more than once.
     */
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))

    @Before fun setUp() {
        // The windows are whole minutes built from hm. Keeping clear of a minute's last 5 s means
        // hm(0) still names the current minute when the test runs.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 55) Thread.sleep(200)   // stay in one minute
        StudioCore.init(app)
        StudioCore.config.value = ServerConfig(host = "127.0.0.1", port = server.localPort, password = "hackme", useMp3 = true)
        thread(isDaemon = true) {   // stand-in Icecast: accepts the source and drains it
            // The loop ends when tearDown closes the server and accept throws.
            while (true) { val s = try { server.accept() } catch (_: Exception) { return@thread }
                thread(isDaemon = true) { s.use {
                    val ins = it.getInputStream()
                    // A connection whose first byte is not 'P' is closed without a reply.
                    if (ins.read() != 'P'.code) return@use
                    var tail = 0
                    // This is the same four-byte rolling match as in AudioEngineTest. The check
                    // fails the thread if the stream ends first, because read would keep returning
                    // −1.
                    while (tail != 0x0D0A0D0A) tail = (tail shl 8) or ins.read().also { b -> check(b >= 0) }
                    it.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".toByteArray())
                    // The stream is read to its end and discarded, so the sender never blocks on a
                    // full socket.
                    ins.copyTo(OutputStream.nullOutputStream())
                } }
            }
        }
    }

    @After fun tearDown() {
        // Turning the timer off keeps StudioCore's ticker from connecting again once the test is
        // over.
        StudioCore.setSchedule(app, false, "09:00", "12:00")
        StudioCore.session?.stop(); StudioCore.detachSession(); StudioCore.stopPreview(); server.close()
        // The timer test sets connecting through the ticker, so it is reset here for the next
        // test.
        StudioCore.connecting.value = false
    }

    /**
     * hm gives the wall-clock HH:mm plusMin minutes from now. At 10:58:30, for example, hm(2) is
     * "11:00".
     */
    private fun hm(plusMin: Int) = SimpleDateFormat("HH:mm", Locale.US).format(Date(System.currentTimeMillis() + plusMin * 60_000L))


    /** Hands the app's START to the service. */
    private fun runStart() = Robolectric.buildService(BroadcastService::class.java,
        generateSequence { shadowOf(app).nextStartedService }.first { it.action == "com.dev.broadcaststudio.START" },
    ).create().startCommand(0, 1)

    @Test fun playlistBlockPlaysGoesLiveRecordsThenEnds() {
        val song = Track(7, "Song", "Ann", 20_000, "/music/song.raw")
        // The ramp bytes are not silent, so the music level can pass 0.1 in the wait below.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.path), MediaFormat.createAudioFormat("audio/raw", 44100, 2), ByteArray(44100 * 4 * 20) { it.toByte() })
        StudioCore.createPlaylist(app, "Morning")
        val pl = StudioCore.playlists.value.last()
        StudioCore.addTrackToPlaylist(app, pl.id, song)
        // The window runs from the current minute to two minutes ahead, with both going live and
        // recording asked for.
        StudioCore.addSchedule(app, pl.id, hm(0), hm(2), goLive = true, record = true)

        // This runs a schedule check at once rather than waiting for the ticker. It replaces the
        // queue with the playlist and starts the song.
        StudioCore.tickScheduleNow(app)
        assertEquals(listOf(song), StudioCore.queue.value)
        assertEquals("Ann — Song", StudioCore.nowPlaying.value)
        // The service is started only after the check, because that is what makes the app send its
        // START.
        val svc = runStart()
        // This waits, for up to 20 s by default, until the broadcast, the recording and the music
        // are all active and more than 4096 bytes have gone out.
        waitFor { StudioCore.onAir.value && StudioCore.recording.value && StudioCore.musicLevel.value > 0.1f && StudioCore.bytesSent.value > 4096 }

        StudioCore.setScheduleEnabled(app, StudioCore.schedules.value.single().id, false)   // out of the window, as at its end
        StudioCore.tickScheduleNow(app)
        assertFalse(StudioCore.recording.value)
        // Stopping the recording leaves its path in lastRecording, and the file must hold data.
        assertTrue(File(StudioCore.lastRecording.value!!).length() > 0)
        assertEquals("" to "Scheduled block finished", StudioCore.nowPlaying.value to StudioCore.status.value)
        assertTrue(StudioCore.onAir.value)   // the broadcast itself goes on
        svc.destroy()
    }

    @Test fun onAirTimerStartsFromIdleAndStopsOnAir() {
        // The window opens in the current minute and lasts 30 minutes, so the ticker begins
        // connecting without any call from the test.
        StudioCore.setSchedule(app, true, hm(0), hm(30))
        waitFor { StudioCore.connecting.value }   // the core's ticker
        val svc = runStart()
        waitFor { StudioCore.onAir.value }

        // Reversing the window puts the current minute at its end. The test expects that to count
        // as outside the window, so the service's poll ends the broadcast.
        StudioCore.setSchedule(app, true, hm(30), hm(0))
        waitFor { !StudioCore.onAir.value }       // the service's poll
        assertEquals("Scheduled stop", StudioCore.status.value)
        svc.destroy()
    }
}
