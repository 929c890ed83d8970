/*
 * Level-driven building blocks of the engine: an attack/release envelope follower, the
 * compressor, the master peak limiter, the music ducker, the voice leveler, the de-esser and a
 * soft clipper. Each keeps its own state and runs on the audio thread only.
 */
package com.dev.broadcaststudio.audio

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.math.tanh

// One-pole smoothing coefficient for a time constant of [ms] at [fs].
private fun coef(fs: Int, ms: Double) = exp(-1.0 / (fs * ms / 1000.0)).toFloat()

/** Follows a (rectified) level: rises with the attack time, falls with the release time. */
class Envelope(fs: Int, attackMs: Double, releaseMs: Double) {
    private val att = coef(fs, attackMs)
    private val rel = coef(fs, releaseMs)
    private var env = 0f
    fun process(x: Float): Float {
        val c = if (x > env) att else rel
        env = c * env + (1f - c) * x
        return env
    }
}

/** Feed-forward compressor: above [threshold] (linear peak) the level grows by 1/ratio only. */
class Compressor(private val fs: Int) {
    private var env = Envelope(fs, 5.0, 120.0)
    fun reset() { env = Envelope(fs, 5.0, 120.0) }
    fun process(buf: FloatArray, n: Int, threshold: Float, ratio: Float, enabled: Boolean) {
        if (!enabled) return
        val th = threshold.coerceIn(0.01f, 1f)
        val slope = 1f - 1f / ratio.coerceAtLeast(1f)
        for (i in 0 until n) {
            val e = env.process(abs(buf[i]))
            // gain = (e/th)^(1/ratio - 1), i.e. th * (e/th)^(1/ratio) / e
            if (e > th) buf[i] *= exp(-slope * ln(e / th))
        }
    }
}

/** Peak limiter with instant attack: no sample leaves above [ceiling]; the gain recovers in ~80 ms. */
class Limiter(fs: Int) {
    private val rel = coef(fs, 80.0)
    private var peak = 0f
    fun process(buf: FloatArray, n: Int, ceiling: Float, enabled: Boolean) {
        if (!enabled) return
        for (i in 0 until n) {
            peak = maxOf(abs(buf[i]), peak * rel)
            if (peak > ceiling) buf[i] *= ceiling / peak
        }
    }
}

/** Music gain per block: dips by [depth] while the mic level is above the threshold. */
class AutoDucker(private val fs: Int) {
    private var gain = 1f
    fun gainFor(level: Float, threshold: Float, depth: Float, enabled: Boolean): Float {
        val target = if (enabled && level > threshold) 1f - depth.coerceIn(0f, 1f) else 1f
        val blockSec = AudioEngine.BLOCK.toDouble() / fs
        // Ducks in ~60 ms, recovers over ~600 ms so the music does not pump between words.
        val k = 1f - exp(-blockSec / if (target < gain) 0.06 else 0.6).toFloat()
        gain += (target - gain) * k
        return gain
    }
}

/** Slow voice AGC: pulls the speech RMS toward -14 dBFS by up to ±12 dB, scaled by amount. */
class Leveler(private val fs: Int) {
    private val msCoef = coef(fs, 300.0)
    private val glide = 1f - coef(fs, 200.0)
    private var ms = 0f
    private var gain = 1f
    fun reset() { ms = 0f; gain = 1f }
    fun process(buf: FloatArray, n: Int, amount: Float) {
        val a = amount.coerceIn(0f, 1f)
        for (i in 0 until n) {
            val x = buf[i]
            ms = msCoef * ms + (1f - msCoef) * x * x
            val rms = sqrt(ms)
            // Below the -50 dBFS floor (pauses, room noise) the gain is held, not raised.
            if (rms > 0.003f) {
                val target = exp(a * ln((TARGET / rms).coerceIn(0.25f, 4f)))
                gain += (target - gain) * glide
            }
            buf[i] = x * gain
        }
    }
    private companion object { const val TARGET = 0.2f }
}

/** Turns down only the band above ~5.5 kHz while it is loud; amount sets threshold and depth. */
class DeEsser(fs: Int) {
    private val lp = Biquad().apply { setLowPass(fs, 5500.0) }
    private val detector = Envelope(fs, 1.0, 60.0)
    private var gain = 1f
    fun process(buf: FloatArray, n: Int, amount: Float, enabled: Boolean) {
        if (!enabled) return
        val a = amount.coerceIn(0f, 1f)
        val th = 0.12f - 0.1f * a
        val floor = 1f - 0.85f * a
        for (i in 0 until n) {
            val x = buf[i]
            // The two bands add back to x exactly, so at gain 1 the voice is untouched.
            val lo = lp.process(x)
            val hi = x - lo
            val e = detector.process(abs(hi))
            val target = if (e > th) maxOf(th / e, floor) else 1f
            gain += (target - gain) * 0.05f
            buf[i] = lo + hi * gain
        }
    }
}

/** Smooth saturation toward ±1. */
fun softClip(x: Float): Float = tanh(x)
