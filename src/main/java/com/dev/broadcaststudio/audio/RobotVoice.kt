/*
 * Multiplies the signal by a sine-driven gain after blending it with an 8 ms averaging comb delay.
 * Phase and comb state carry over between calls.
 */
package com.dev.broadcaststudio.audio

import kotlin.math.PI
import kotlin.math.sin

/** Ring-modulated "robot" character with a short comb delay. */
class RobotVoice(private val fs: Int) {
    private var phase = 0.0
    /**
     * The delay line is 8 ms long: 352 samples at 44100 Hz, with a floor of 16.
     */
    private val comb = FloatArray((fs * 0.008).toInt().coerceAtLeast(16))
    private var ci = 0

    fun reset() { phase = 0.0; comb.fill(0f); ci = 0 }

    fun process(buf: FloatArray, n: Int, freq: Double, enabled: Boolean) {
        if (!enabled) return
        val inc = 2.0 * PI * freq / fs
        for (i in 0 until n) {
            phase += inc; if (phase > 2 * PI) phase -= 2 * PI
            val mod = sin(phase).toFloat()
            val x = buf[i]
            val d = comb[ci]
            comb[ci] = x * 0.5f + d * 0.5f
            ci = (ci + 1) % comb.size
            // The gain swings between 0.2 and 1.0 as the sine moves from -1 to 1.
            buf[i] = (x * 0.6f + d * 0.4f) * (0.6f + 0.4f * mod)
        }
    }
}
