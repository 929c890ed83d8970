/*
 * MP3 through the native LAME binding (Mp3EncoderNative). encode() converts the engine's stereo
 * floats to interleaved 16-bit PCM of the configured channel count, cuts the MP3 bytes LAME returns
 * at frame headers and passes each whole frame to onFrame, keeping a partial frame for the next
 * call; stop() flushes the last frames and frees the handle. Building one fails with the library's
 * load error when mp3jni is not available.
 */
package com.dev.broadcaststudio.audio

import android.media.MediaFormat

class Mp3Encoder(
    private val sampleRate: Int,
    private val channels: Int,
    bitrateKbps: Int,
    private val onFrame: (data: ByteArray, size: Int, ptsUs: Long) -> Unit,
) : AudioEncoder {
    private val handle: Long
    private var pcm = ShortArray(0)
    private var out = ByteArray(8192)
    private var framesIn = 0L
    // LAME output not yet handed on: the start of a frame whose end is still to come.
    private var pending = ByteArray(0)

    init {
        if (!Mp3EncoderNative.available)
            throw IllegalStateException("MP3 encoder library not available: ${Mp3EncoderNative.loadError}")
        handle = Mp3EncoderNative.create(sampleRate, sampleRate, bitrateKbps, channels, 5)
        if (handle == 0L)
            throw IllegalStateException("MP3 encoder refused $sampleRate Hz, $channels ch, $bitrateKbps kbps")
    }

    override fun encode(pcm: FloatArray, frames: Int) {
        if (this.pcm.size < frames * channels) this.pcm = ShortArray(frames * channels)
        // LAME's worst case is 1.25 × samples + 7200 bytes.
        if (out.size < frames * 5 / 4 + 7200) out = ByteArray(frames * 5 / 4 + 7200)
        toPcm16(pcm, frames, channels, this.pcm)
        handOnFrames(Mp3EncoderNative.encode(handle, this.pcm, frames, out))
        framesIn += frames
    }

    override fun stop() {
        handOnFrames(Mp3EncoderNative.flush(handle, out))
        Mp3EncoderNative.close(handle)
    }

    /** Appends LAME's [n] new bytes of [out] to [pending] and hands on each whole frame in it. */
    private fun handOnFrames(n: Int) {
        if (n > 0) pending += out.copyOf(n)
        var pos = 0
        while (pos + 4 <= pending.size) {
            val len = frameLength(pos)
            if (pos + len > pending.size) break
            onFrame(pending.copyOfRange(pos, pos + len), len, framesIn * 1_000_000L / sampleRate)
            pos += len
        }
        pending = pending.copyOfRange(pos, pending.size)
    }

    /** Length of the Layer III frame whose header starts at [pos] of [pending]. */
    private fun frameLength(pos: Int): Int {
        val version = pending[pos + 1].toInt() shr 3 and 3   // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        val h = pending[pos + 2].toInt() and 0xFF
        val kbps = (if (version == 3) MPEG1_KBPS else MPEG2_KBPS)[h shr 4]
        // MPEG-2 halves the MPEG-1 sample rates, MPEG-2.5 quarters them.
        val rate = intArrayOf(44100, 48000, 32000)[h shr 2 and 3] / when (version) { 3 -> 1; 2 -> 2; else -> 4 }
        return (if (version == 3) 144_000 else 72_000) * kbps / rate + (h shr 1 and 1)
    }

    override fun csdFormat(): MediaFormat? = null

    private companion object {
        val MPEG1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val MPEG2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    }
}
