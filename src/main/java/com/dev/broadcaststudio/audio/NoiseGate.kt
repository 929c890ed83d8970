/*
 * Scales each sample by a gain that glides toward 1 while the Envelope of its absolute level
 * exceeds the threshold and toward 0.02 otherwise; gain starts at 0 and persists across calls.
 */
package com.dev.broadcaststudio.audio

import kotlin.math.abs

/** Noise gate with smoothed gain and a small closed-floor so it never hard-mutes. */
class NoiseGate(private val fs: Int) {
    private val detector = Envelope(fs, 2.0, 120.0)
    private var gain = 0f
    fun process(buf: FloatArray, n: Int, threshold: Float, enabled: Boolean) {
        if (!enabled) {
            // ramp back to unity so toggling doesn't click
            if (gain < 1f) { for (i in 0 until n) { gain += (1f - gain) * 0.001f; buf[i] *= gain } }
            return
        }
        // A threshold of 0.8, for example, acts as 0.5.
        val th = threshold.coerceIn(0.0005f, 0.5f)
        val open = 1f; val closed = 0.02f
        for (i in 0 until n) {
            val level = detector.process(abs(buf[i]))
            val target = if (level > th) open else closed
            gain += (target - gain) * 0.006f
            buf[i] *= gain
        }
    }
}
