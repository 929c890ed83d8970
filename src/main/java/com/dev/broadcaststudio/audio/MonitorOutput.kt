/*
 * Local monitor: plays what the engine hands it through a 16-bit stereo AudioTrack. Writes come
 * from the audio thread; with blocking set they wait for room in the track (pacing a mic-less
 * engine), otherwise whatever does not fit is dropped. A track that cannot be opened leaves the
 * monitor silent.
 */
package com.dev.broadcaststudio.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

class MonitorOutput(private val sampleRate: Int) {
    @Volatile var blocking = false
    @Volatile private var track: AudioTrack? = null
    private val bytes = ByteArray(AudioEngine.BLOCK * 4)   // one block of stereo 16-bit

    fun start() {
        try {
            val min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setBufferSizeInBytes(maxOf(min * 2, AudioEngine.BLOCK * 8))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            t.play()
            track = t
        } catch (_: Exception) { track = null }
    }

    fun stop() {
        val t = track ?: return
        track = null
        try { t.stop() } catch (_: Exception) { }
        t.release()
    }

    /** Mono source, heard on both sides. */
    fun writeMono(buf: FloatArray, frames: Int, gain: Float) {
        for (i in 0 until frames) { val v = buf[i] * gain; put(i * 2, v); put(i * 2 + 1, v) }
        flush(frames)
    }

    fun writeStereo(L: FloatArray, R: FloatArray, frames: Int) {
        for (i in 0 until frames) { put(i * 2, L[i]); put(i * 2 + 1, R[i]) }
        flush(frames)
    }

    /** Interleaved L,R frames. */
    fun writeInterleaved(buf: FloatArray, frames: Int, gain: Float) {
        for (i in 0 until frames * 2) put(i, buf[i] * gain)
        flush(frames)
    }

    // Sample i (interleaved index) as little-endian 16-bit, clipped to full scale.
    private fun put(i: Int, v: Float) {
        val s = (v.coerceIn(-1f, 1f) * 32767f).toInt()
        bytes[i * 2] = s.toByte(); bytes[i * 2 + 1] = (s shr 8).toByte()
    }

    private fun flush(frames: Int) {
        val t = track ?: return
        t.write(bytes, 0, frames * 4, if (blocking) AudioTrack.WRITE_BLOCKING else AudioTrack.WRITE_NON_BLOCKING)
    }
}
