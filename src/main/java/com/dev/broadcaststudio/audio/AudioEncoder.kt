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
