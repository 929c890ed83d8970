/*
 * What a broadcast session needs from an encoder: it takes the engine's interleaved stereo float
 * blocks and hands each encoded frame, with its presentation time, to the callback it was built
 * with.
 */
package com.dev.broadcaststudio.audio

import android.media.MediaFormat

interface AudioEncoder {
    /** Encodes [frames] frames of interleaved stereo [pcm] (full scale ±1). */
    fun encode(pcm: FloatArray, frames: Int)
    fun stop()
    /** The codec's output format (with its codec-specific data) for MediaMuxer, or null if none. */
    fun csdFormat(): MediaFormat?
}

/** The engine's interleaved stereo [pcm] as 16-bit samples of [channels]; mono takes the mid of L and R. */
internal fun toPcm16(pcm: FloatArray, frames: Int, channels: Int, out: ShortArray) {
    for (i in 0 until frames) for (c in 0 until channels) {
        val v = if (channels == 1) (pcm[i * 2] + pcm[i * 2 + 1]) * 0.5f else pcm[i * 2 + c]
        out[i * channels + c] = (v.coerceIn(-1f, 1f) * 32767f).toInt().toShort()
    }
}
