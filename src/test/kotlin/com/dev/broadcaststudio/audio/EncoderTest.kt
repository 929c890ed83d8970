/*
 * The broadcast encoders: MP3 through the native LAME library, AAC through MediaCodec (Robolectric's
 * codec shadow with an encoder the test registers).
 */
package com.dev.broadcaststudio.audio

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class EncoderTest {
    /** One second of a 440 Hz stereo sine in engine-sized blocks. */
    private fun feed(e: AudioEncoder) {
        val block = FloatArray(AudioEngine.BLOCK * 2)
        for (b in 0 until 44100 / AudioEngine.BLOCK) {
            for (i in 0 until AudioEngine.BLOCK) {
                val v = 0.5f * sin(2 * PI * 440 * (b * AudioEngine.BLOCK + i) / 44100).toFloat()
                block[i * 2] = v; block[i * 2 + 1] = v
            }
            e.encode(block, AudioEngine.BLOCK)
        }
    }

    @Test fun mp3FramesChain() {
        val out = ByteArrayOutputStream(); val sizes = ArrayList<Int>()
        val enc = Mp3Encoder(44100, 2, 128) { data, size, _ -> out.write(data, 0, size); sizes += size }
        feed(enc); enc.stop()
        val b = out.toByteArray()
        val kbps = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        var pos = 0; val frames = ArrayList<Int>()
        while (pos < b.size) {
            // MPEG-1 Layer III, 128 kbps, 44.1 kHz; length = 144000 × kbps / rate + padding
            assertEquals(0xFF, b[pos].toInt() and 0xFF)
            assertEquals(0xFA, b[pos + 1].toInt() and 0xFE)
            val h = b[pos + 2].toInt() and 0xFF
            assertEquals(128, kbps[h shr 4]); assertEquals(0, (h shr 2) and 3)
            frames += 144000 * 128 / 44100 + ((h shr 1) and 1); pos += frames.last()
        }
        assertEquals(b.size, pos)
        assertEquals("one whole frame a callback", frames, sizes)
        assertTrue(frames.size >= 38)   // one second is 38.3 frames of 1152 samples
    }

    @Test fun aacFramesCarryAdtsHeaders() {
        // Host's part: an "AAC encoder" that turns each input buffer into a 200-byte frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { _, o -> o.put(ByteArray(200)) })
        val frames = ArrayList<Pair<ByteArray, Long>>()
        val enc = AacEncoder(44100, 2, 128_000) { data, size, pts -> frames += data.copyOf(size) to pts }
        feed(enc)
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, enc.csdFormat()?.getString(MediaFormat.KEY_MIME))
        enc.stop()
        assertEquals(43, frames.size)
        // ADTS: sync, MPEG-4, no CRC | AAC-LC, 44.1 kHz (index 4), 2 channels | length 207 | fullness 0x7FF
        val adts = listOf(0xFF, 0xF1, 0x50, 0x80, 0x19, 0xFF, 0xFC)
        frames.forEachIndexed { i, (f, pts) ->
            assertEquals(adts, f.take(7).map { it.toInt() and 0xFF })
            assertEquals(i * AudioEngine.BLOCK * 1_000_000L / 44100, pts)
        }
    }
}
