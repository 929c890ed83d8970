/*
 * MP3 through the native LAME binding (Mp3EncoderNative). encode() converts the engine's stereo
 * floats to interleaved 16-bit PCM of the configured channel count and passes the MP3 bytes LAME
 * returns to onFrame; stop() flushes the last frames and frees the handle. Building one fails with
 * the library's load error when mp3jni is not available.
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
        val n = Mp3EncoderNative.encode(handle, this.pcm, frames, out)
        if (n > 0) onFrame(out.copyOf(n), n, framesIn * 1_000_000L / sampleRate)
        framesIn += frames
    }

    override fun stop() {
        val n = Mp3EncoderNative.flush(handle, out)
        if (n > 0) onFrame(out.copyOf(n), n, framesIn * 1_000_000L / sampleRate)
        Mp3EncoderNative.close(handle)
    }

    override fun csdFormat(): MediaFormat? = null
}
