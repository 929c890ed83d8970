/*
 * Second-order IIR section with the RBJ audio-EQ-cookbook designs the engine uses (peaking, low
 * shelf, high-pass, low-pass), run in transposed direct form II. Setting new coefficients keeps
 * the filter state, so changes while audio runs do not click; reset() clears it.
 */
package com.dev.broadcaststudio.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Biquad {
    private var b0 = 1.0; private var b1 = 0.0; private var b2 = 0.0
    private var a1 = 0.0; private var a2 = 0.0
    private var z1 = 0.0; private var z2 = 0.0

    /** Bell of [gainDb] at [f0] with quality [q]; 0 dB is flat. */
    fun setPeaking(fs: Int, f0: Double, q: Double, gainDb: Double) {
        val a = 10.0.pow(gainDb / 40.0)
        val w = omega(fs, f0); val alpha = sin(w) / (2.0 * q); val c = cos(w)
        set(1 + alpha * a, -2 * c, 1 - alpha * a, 1 + alpha / a, -2 * c, 1 - alpha / a)
    }

    /** Shelf of [gainDb] below [f0], slope 1. */
    fun setLowShelf(fs: Int, f0: Double, gainDb: Float) {
        val a = 10.0.pow(gainDb / 40.0)
        val w = omega(fs, f0); val c = cos(w)
        val alpha = sin(w) / 2 * sqrt(2.0); val k = 2 * sqrt(a) * alpha
        set(a * ((a + 1) - (a - 1) * c + k), 2 * a * ((a - 1) - (a + 1) * c), a * ((a + 1) - (a - 1) * c - k),
            (a + 1) + (a - 1) * c + k, -2 * ((a - 1) + (a + 1) * c), (a + 1) + (a - 1) * c - k)
    }

    /** Butterworth (Q 0.707) high-pass at [f0]. */
    fun setHighPass(fs: Int, f0: Double) {
        val w = omega(fs, f0); val alpha = sin(w) / sqrt(2.0); val c = cos(w)
        set((1 + c) / 2, -(1 + c), (1 + c) / 2, 1 + alpha, -2 * c, 1 - alpha)
    }

    /** Butterworth (Q 0.707) low-pass at [f0]. */
    fun setLowPass(fs: Int, f0: Double) {
        val w = omega(fs, f0); val alpha = sin(w) / sqrt(2.0); val c = cos(w)
        set((1 - c) / 2, 1 - c, (1 - c) / 2, 1 + alpha, -2 * c, 1 - alpha)
    }

    fun process(x: Float): Float {
        val y = b0 * x + z1
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y.toFloat()
    }

    fun reset() { z1 = 0.0; z2 = 0.0 }

    // Corner frequencies above Nyquist (e.g. the 16 kHz band at 22050 Hz) are held just below it.
    private fun omega(fs: Int, f0: Double) = 2.0 * PI * f0.coerceAtMost(fs * 0.45) / fs

    private fun set(nb0: Double, nb1: Double, nb2: Double, a0: Double, na1: Double, na2: Double) {
        b0 = nb0 / a0; b1 = nb1 / a0; b2 = nb2 / a0; a1 = na1 / a0; a2 = na2 / a0
    }
}
