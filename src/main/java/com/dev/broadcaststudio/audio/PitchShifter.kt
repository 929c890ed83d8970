/*
 * Shifts pitch in place by reading a circular delay line through two taps whose delays sweep in
 * opposite phase across one grain. A triangle gain fades each tap out at the moment its delay
 * wraps. Disabled calls still record input, so switching on reads recent audio.
 */
package com.dev.broadcaststudio.audio

/**
 * Lightweight time-domain pitch shifter (two-tap delay-line granular cross-fade).
 * [ratio] > 1 raises pitch, < 1 lowers it, without changing duration.
 * When disabled the input passes through unchanged.
 */
class PitchShifter(private val fs: Int) {
    /**
     * Indexing masks with size - 1, so this must stay a power of two and larger than the grain.
     */
    private val size = 16384
    private val buf = FloatArray(size)
    private var w = 0
    private var phase = 0.0
    private val grain = (fs * 0.04).toInt().coerceAtLeast(64) // ~40 ms grain

    fun reset() { buf.fill(0f); w = 0; phase = 0.0 }

    fun process(input: FloatArray, n: Int, ratio: Float, enabled: Boolean) {
        if (!enabled) {
            // keep the delay line warm so toggling has no pop
            for (i in 0 until n) { buf[w] = input[i]; w = (w + 1) and (size - 1) }
            return
        }
        // Phase steps by (1 - ratio)/grain per sample: a ratio of 1.5 at 44100 Hz (grain 1764)
        // shrinks the delay, so the taps read faster than the write pointer and pitch rises.
        val inc = (1.0 - ratio) / grain
        for (i in 0 until n) {
            buf[w] = input[i]
            phase += inc
            if (phase >= 1.0) phase -= 1.0
            if (phase < 0.0) phase += 1.0
            val dA = phase * grain
            // Tap B runs half a grain behind tap A, so it plays at full gain while tap A's delay
            // wraps.
            val dB = (((phase + 0.5) % 1.0)) * grain
            val a = read(dA); val b = read(dB)
            val gA = (1.0 - kotlin.math.abs(2.0 * phase - 1.0)).toFloat() // triangle cross-fade
            input[i] = a * gA + b * (1f - gA)
            w = (w + 1) and (size - 1)
        }
    }

    /**
     * Reads a fractional delay behind the write index with linear interpolation; a delay of 0
     * returns the sample just written.
     */
    private fun read(delay: Double): Float {
        var idx = w - delay
        while (idx < 0) idx += size
        val i0 = idx.toInt() and (size - 1)
        val i1 = (i0 + 1) and (size - 1)
        val f = (idx - idx.toInt()).toFloat()
        return buf[i0] * (1f - f) + buf[i1] * f
    }
}
