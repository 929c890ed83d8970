/*
 * Fixed-size ring of interleaved float frames between the decoder thread (writer) and the audio
 * thread (reader). Every call holds the ring's lock only for one array copy, so clear() from a
 * third thread is safe too. read() pads with silence when fewer frames are buffered.
 */
package com.dev.broadcaststudio.audio

class FloatRingBuffer(private val capacityFrames: Int, private val channels: Int) {
    private val data = FloatArray(capacityFrames * channels)
    private var readFrame = 0
    private var count = 0

    /** Copies up to [frames] frames from [src], starting at frame [offsetFrames]; returns frames accepted. */
    @Synchronized
    fun write(src: FloatArray, offsetFrames: Int, frames: Int): Int {
        val n = minOf(frames, capacityFrames - count)
        var w = (readFrame + count) % capacityFrames
        var done = 0
        while (done < n) {
            val run = minOf(n - done, capacityFrames - w)
            System.arraycopy(src, (offsetFrames + done) * channels, data, w * channels, run * channels)
            done += run; w = (w + run) % capacityFrames
        }
        count += n
        return n
    }

    /** Fills [dst] with [frames] frames; whatever the ring lacks is silence. */
    @Synchronized
    fun read(dst: FloatArray, frames: Int) {
        val n = minOf(frames, count)
        var done = 0
        while (done < n) {
            val run = minOf(n - done, capacityFrames - readFrame)
            System.arraycopy(data, readFrame * channels, dst, done * channels, run * channels)
            done += run; readFrame = (readFrame + run) % capacityFrames
        }
        count -= n
        if (n < frames) java.util.Arrays.fill(dst, n * channels, frames * channels, 0f)
    }

    @Synchronized
    fun framesAvailable(): Int = count

    @Synchronized
    fun clear() { readFrame = 0; count = 0 }
}
