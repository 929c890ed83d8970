/*
 * Pitch correction to the nearest semitone: each block the voice's period is found by normalised
 * autocorrelation over the last ~40 ms (70..1000 Hz), the ratio to the nearest equal-tempered note
 * is taken to the power amount (0 = none, 1 = full snap), glided, and applied with a PitchShifter.
 * Unvoiced or quiet blocks glide back to no shift.
 */
package com.dev.broadcaststudio.audio

import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class AutoTune(private val fs: Int) {
    private val shifter = PitchShifter(fs)
    private val minLag = fs / 1000
    private val maxLag = fs / 70
    private val win = fs / 40
    private val hist = FloatArray(win + maxLag + 1)
    private var ratio = 1f

    fun process(buf: FloatArray, n: Int, amount: Float, enabled: Boolean) {
        if (!enabled) return
        // Slide the analysis history and append this block.
        if (n >= hist.size) System.arraycopy(buf, n - hist.size, hist, 0, hist.size)
        else {
            System.arraycopy(hist, n, hist, 0, hist.size - n)
            System.arraycopy(buf, 0, hist, hist.size - n, n)
        }
        val f0 = detect()
        val want = if (f0 > 0f) {
            val semis = 12.0 * ln(f0 / 440.0) / ln(2.0)
            2.0.pow((semis.roundToInt() - semis) * amount.coerceIn(0f, 1f) / 12.0).toFloat()
        } else 1f
        ratio += (want - ratio) * 0.5f
        shifter.process(buf, n, ratio, true)
    }

    /** Fundamental in Hz, or 0 when the history is quiet or not clearly periodic. */
    private fun detect(): Float {
        val s = hist.size - win - maxLag
        var e0 = 0.0
        for (i in 0 until win) e0 += hist[s + i] * hist[s + i]
        if (e0 / win < 1e-5) return 0f
        // Energy of the lagged window, slid one sample per lag.
        var el = 0.0
        for (i in 0 until win) el += hist[s + minLag + i] * hist[s + minLag + i]
        val r = FloatArray(maxLag + 2)
        for (lag in minLag..maxLag) {
            var acc = 0.0
            for (i in 0 until win) acc += hist[s + i] * hist[s + i + lag]
            r[lag] = (acc / sqrt(e0 * el + 1e-12)).toFloat()
            if (lag < maxLag) { val out = hist[s + lag]; val inn = hist[s + lag + win]; el += inn * inn - out * out }
        }
        var best = -1; var bestR = 0f
        for (lag in minLag..maxLag) if (r[lag] > bestR) { bestR = r[lag]; best = lag }
        if (best < 0 || bestR < 0.6f) return 0f
        // Prefer the shortest lag that is nearly as strong, so an octave below is not picked.
        for (lag in minLag + 1 until best) {
            if (r[lag] >= 0.9f * bestR && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) { best = lag; break }
        }
        // Parabolic interpolation around the peak for a sub-sample period.
        val y0 = r[best - 1]; val y1 = r[best]; val y2 = r[best + 1]
        val den = y0 - 2 * y1 + y2
        val shift = if (best > minLag && best < maxLag && den != 0f) 0.5f * (y0 - y2) / den else 0f
        return fs / (best + shift)
    }
}
