/*
 * The live engine as the app runs it: a BroadcastSession streams to a stand-in Icecast on
 * 127.0.0.1 and StudioCore attaches it. The mic is Robolectric's AudioRecord fed a 300 Hz tone; the
 * registered AAC "encoder" passes PCM through, so the ADTS payloads are what reached onBlock.
 */
package com.dev.broadcaststudio.audio

import android.app.Application
import android.media.MediaFormat
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.waitFor
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.service.BroadcastSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * JUnit builds a new instance for each test, so micAmp and micHz start again at 0.2 and 300 Hz.
 * StudioCore is reached without an instance, though, so its values carry over from test to test
 * and stop has to put them back.
 */
@RunWith(RobolectricTestRunner::class)
class AudioEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @Volatile private var micAmp = 0.2
    @Volatile private var micHz = 300.0
    private val heard = ByteArrayOutputStream()
    /**
     * Port 0 takes any free port, and the session is pointed at server.localPort. With a backlog
     * of 1 and a single accept, one source connection is served.
     */
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    private lateinit var session: BroadcastSession

    /** A stereo 16-bit sine "file" for the extractor shadow; the default codec passes it through. */
    private fun toneFile(path: String, hz: Double, amp: Double, secs: Int) {
        // The buffer holds 4 bytes per frame (2 channels × 16 bits) at 44100 frames a second. For
        // 20 seconds that is 3,528,000 bytes.
        val b = ByteArray(44100 * secs * 4)
        for (k in 0 until b.size / 2) {
            // k counts 16-bit samples, and k / 2 is the frame number, so both channels of a frame
            // get the same value. An amp of 0.5 peaks at 16383.
            val v = (sin(2 * PI * hz * (k / 2) / 44100) * amp * 32767).toInt()
            // The low byte comes first, then the high byte: little-endian PCM.
            b[k * 2] = v.toByte(); b[k * 2 + 1] = (v shr 8).toByte()
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", 44100, 2), b)
    }

    @Before fun goLive() {
        // The registered encoder copies each input buffer to its output unchanged. The payloads
        // the server keeps are therefore the engine's PCM, which listen reads back as 16-bit
        // stereo.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        // t keeps counting across reads, so the tone's phase runs on from one call to the next
        // without a jump.
        var t = 0L
        val mic = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // size shorts make size / 2 stereo frames. For example, 2048 shorts give 1024
                // frames, which is a 23 ms sleep.
                Thread.sleep(size / 2 * 1000L / 44100)   // real time, stereo capture
                for (k in 0 until size) a[off + k] = (sin(2 * PI * micHz * (t++ / 2) / 44100) * micAmp * 32767).toInt().toShort()
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { mic }
        Thread {   // stand-in Icecast: accept the source, keep the ADTS payloads
            server.accept().use { s ->
                val ins = DataInputStream(s.getInputStream().buffered())
                var tail = 0
                // Each step shifts in one byte, so the Int holds only the last four bytes read.
                // The server skips the client's header bytes until those four match, and only then
                // replies.
                while (tail != 0x0D0A0D0A) tail = (tail shl 8) or ins.readUnsignedByte()
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
                val h = ByteArray(7)
                try { while (true) {   // ADTS frame length: 13 bits from byte 3
                    ins.readFully(h)
                    // The 13 bits are the low 2 bits of byte 3, all 8 of byte 4 and the top 3 of
                    // byte 5. For example, 0x00, 0x19, 0xFF give (0x19 << 3) | 7 = 207. That count
                    // includes the 7-byte header, so 200 bytes are read as payload. The loop ends
                    // silently once a read throws, for instance when the socket closes.
                    val len = ((h[3].toInt() and 3) shl 11) or ((h[4].toInt() and 0xFF) shl 3) or ((h[5].toInt() and 0xFF) shr 5)
                    heard.write(ByteArray(len - 7).also { ins.readFully(it) })
                } } catch (_: Exception) { }
            }
        }.apply { isDaemon = true }.start()
        // A 2 kHz music tone at 0.5 amplitude runs for 20 s, which outlasts every test's
        // listening.
        toneFile("/music/tone.raw", 2000.0, 0.5, 20)
        StudioCore.queue.value = listOf(Track(1, "Tone", "Test", 0, "/music/tone.raw"))
        StudioCore.queueIndex.value = 0
        session = BroadcastSession(app, ServerConfig(host = "127.0.0.1", port = server.localPort, password = "x"))
        // Each call must return null, or setup fails before the session is attached.
        assertNull(session.connect()); assertNull(session.startAudio())
        StudioCore.attachSession(session)   // wires the engine and resumes the queued track
        Thread.sleep(1500)                  // past the go-live beep and the track's fade-in
    }

    @After fun stop() {
        session.stop(); server.close()
        with(StudioCore) {
            detachSession(); queue.value = emptyList(); queueIndex.value = -1
            // Gains 0.8 and 0.7 and a default DspSettings are the values the tests' expected
            // numbers start from.
            micMuted.value = false; micGain.value = 0.8f; musicGain.value = 0.7f; updateDsp(DspSettings())
        }
    }

    /** Left channel of what the engine outputs over 400 ms, after letting changes settle. */
    private fun listen(settleMs: Long = 400): ShortArray {
        // The settle wait lets a change reach the output before the byte count is marked. Only
        // bytes that arrive in the next 400 ms, about 17640 frames, are decoded.
        Thread.sleep(settleMs)
        val from = heard.size()
        Thread.sleep(400)
        val b = heard.toByteArray()
        // Only the first short of each 4-byte frame, the left channel, is taken. The high byte
        // keeps its sign through shl 8, so negative samples come out right.
        return ShortArray((b.size - from) / 4) { i -> ((b[from + i * 4].toInt() and 0xFF) or (b[from + i * 4 + 1].toInt() shl 8)).toShort() }
    }

    /** Amplitude (full scale 1) of the [hz] component. */
    private fun ShortArray.at(hz: Double): Double {
        var re = 0.0; var im = 0.0
        // This correlates the signal with one cosine and one sine at hz, which is a single bin of
        // a discrete Fourier transform.
        for (i in indices) { val w = 2 * PI * hz * i / 44100; re += this[i] * cos(w); im -= this[i] * sin(w) }
        // Twice the magnitude over N gives a sine's peak amplitude, and dividing by 32768 scales
        // it to full scale 1. A tone at 0.35 of full scale returns about 0.35.
        return 2 * hypot(re, im) / size / 32768
    }

    /**
     * f is applied to the current settings, so each change builds on the earlier ones unless f
     * returns a new DspSettings.
     */
    private fun dsp(f: (DspSettings) -> DspSettings) = StudioCore.updateDsp(f(StudioCore.dsp.value))

    @Test fun musicMixesWithMicAndLevelsReport() {
        val out = listen()
        assertTrue("mic in the mix", out.at(300.0) > 0.05)
        assertEquals("music × musicGain 0.7", 0.35, out.at(2000.0), 0.05)
        // The level values are read after the main looper runs, because that is where the app
        // writes its state.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StudioCore.micLevel.value > 0.3f && StudioCore.musicLevel.value > 0.3f && StudioCore.outLevel.value > 0.3f)
        StudioCore.playIndex(app, 0)   // a track start fades in over 800 ms
        // With no settle time, the 400 ms window falls inside the 800 ms fade-in, so the level
        // stays below the full 0.35.
        assertTrue("fading in", listen(0).at(2000.0) < 0.25)
    }

    @Test fun micIsFullAgainOnceTheLastTrackEnds() {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/sting.raw"),   // 0.1 s, wholly in the fade-out
            MediaFormat.createAudioFormat("audio/raw", 44100, 2).apply { setLong(MediaFormat.KEY_DURATION, 100_000) }, ByteArray(44100 * 4 / 10))
        // This measures the 300 Hz level with the 2 kHz track still playing. It is the reference
        // the same level is held to, within 0.02, once the queue is over.
        val full = listen().at(300.0)
        // With the loop mode OFF, the queue ends after the single sting instead of starting it
        // again.
        StudioCore.loopMode.value = "OFF"; StudioCore.setQueue(app, listOf(Track(2, "Sting", "Test", 100, "/music/sting.raw")))
        StudioCore.playIndex(app, 0)
        waitFor(5_000) { StudioCore.nowPlaying.value.isEmpty() }   // it ended and the queue is over
        Thread.sleep(800)                                          // past the track's fade-in
        assertEquals(full, listen().at(300.0), 0.02)
    }

    @Test fun firedPadIsHeard() {
        toneFile("/pads/jingle.raw", 5000.0, 0.2, 3)
        StudioCore.assignPad(app, 0, "/pads/jingle.raw")
        // This polls up to 100 times at 50 ms, idling the main looper each time so the status
        // written there can change. It stops waiting once it reads "Pad 1", which is index 0.
        repeat(100) { if (StudioCore.status.value != "Pad 1 ready") { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        StudioCore.triggerPad(0)
        assertEquals("pad × padGain 0.8", 0.16, listen().at(5000.0), 0.03)
        // Clearing the pad here keeps it from playing into the next test.
        StudioCore.clearPad(app, 0)
    }

    @Test fun limiterHoldsHotMixUnderCeiling() {
        // A mic at 0.2 × 2 plus music at 0.5 × 2 can peak near 1.4 of full scale. That is far over
        // the 0.98 ceiling, and the check allows 2 steps of slack.
        StudioCore.micGain.value = 2f; StudioCore.musicGain.value = 2f; StudioCore.pushMixer()
        assertTrue(listen().maxOf { abs(it.toInt()) } <= 0.98 * 32767 + 2)
        dsp { it.copy(limiterOn = false) }
        assertTrue("the mix itself is hot", listen().maxOf { abs(it.toInt()) } >= 32767)
    }

    @Test fun gateCompressorAndPeakingShapeATone() {
        StudioCore.musicGain.value = 0.1f; StudioCore.pushMixer()            // music tone 0.05
        val flat = listen().at(2000.0)
        // +12 dB is 10^(12/20), about 3.98 times the amplitude, and it is set only in the 2 kHz
        // band.
        dsp { it.copy(eqGains = DspSettings.EQ_BANDS.map { f -> if (f == 2000) 12f else 0f }) }
        assertEquals("+12 dB at 2 kHz", 3.98, listen().at(2000.0) / flat, 0.4)

        // A fresh DspSettings turns the EQ back to flat. With the level counted in dB, 0.5 is 14
        // dB over 0.1, and 4:1 leaves 3.5 dB, so 0.1 × 5^(1/4) ≈ 0.15.
        dsp { DspSettings(compEnabled = true, compThreshold = 0.1f, compRatio = 4f) }
        StudioCore.micMuted.value = true; StudioCore.musicGain.value = 1f; StudioCore.pushMixer()
        assertEquals("0.5 over 0.1 at 4:1", 0.15, listen().at(2000.0), 0.03)

        StudioCore.micMuted.value = false; StudioCore.musicGain.value = 0f; StudioCore.pushMixer()
        // With music at 0, only the mic's 0.2 tone reaches the gate. That is above 0.05, so this
        // is the open reference.
        dsp { DspSettings(gateEnabled = true, gateThreshold = 0.05f) }
        val open = listen().at(300.0)
        micAmp = 0.01
        assertTrue("below threshold the gate closes", listen().at(300.0) < open * 0.01)
    }

    @Test fun deEsserCutsSibilanceAndLeavesTheVoice() {
        StudioCore.musicGain.value = 0f; StudioCore.pushMixer(); micAmp = 0.3
        // at full amount a 7 kHz tone drops by more than 5 dB, a 500 Hz one stays within 1 dB
        for ((hz, kept) in listOf(7000.0 to 0.0..0.56, 500.0 to 0.89..1.12)) {
            micHz = hz
            // Each side starts from a fresh DspSettings that differs only in deEsser. The ratio
            // therefore measures the de-esser alone at the current micHz.
            dsp { DspSettings(deEsser = 0f) }
            val dry = listen().at(hz)
            dsp { DspSettings(deEsser = 1f) }
            val ratio = listen().at(hz) / dry
            assertTrue("$hz Hz: $ratio", ratio in kept)
        }
    }
}
