/*
 * Adds reverb in place by sending each sample through eight parallel comb filters, averaging them,
 * then passing the result through four all-pass stages in series. Delay lengths are given in
 * samples for 44100 Hz and are scaled to the actual rate. The dry and wet signals are then blended
 * by mix × amount. The buffer is treated as a single sample stream.
 */
package com.dev.broadcaststudio.audio

/** Lightweight algorithmic reverb (Schroeder: 8 parallel damped combs → 4 series all-passes). */
class Reverb(private val fs: Int, private val mix: Float = 0.35f) {

    /**
     * Integer scaling truncates, so 1116 at 48000 Hz gives 1214 samples; the floor stops very low
     * rates from producing tiny delays.
     */
    private val combSizes = intArrayOf(1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617)
        .map { (it * fs / 44100).coerceAtLeast(32) }
    private val apSizes = intArrayOf(556, 441, 341, 225)
        .map { (it * fs / 44100).coerceAtLeast(16) }

    private val combs = Array(combSizes.size) { Comb(combSizes[it]) }
    private val aps = Array(apSizes.size) { AllPass(apSizes[it]) }

    fun reset() { combs.forEach { it.reset() }; aps.forEach { it.reset() } }

    fun process(buf: FloatArray, n: Int, amount: Float, enabled: Boolean) {
        // An amount near zero bypasses the filters entirely, so their state does not advance.
        if (!enabled || amount <= 0.001f) return
        // Feedback runs from 0.62 to 0.92 as amount goes from 0 to 1.
        val feedback = 0.62f + 0.3f * amount.coerceIn(0f, 1f) // bigger = longer tail
        for (i in 0 until n) {
            val x = buf[i]
            var wet = 0f
            for (c in combs) wet += c.process(x, feedback, 0.28f)
            wet *= (1f / combs.size)
            for (a in aps) wet = a.process(wet, 0.5f)
            // At amount 1 with the default mix the output is 0.65 dry plus 0.35 wet.
            buf[i] = (1f - mix * amount) * x + mix * wet * amount
        }
    }

    private class Comb(size: Int) {
        private val buf = FloatArray(size); private var idx = 0; private var filter = 0f
        fun reset() { buf.fill(0f); idx = 0; filter = 0f }
        fun process(x: Float, feedback: Float, damp: Float): Float {
            val out = buf[idx]
            // One-pole low-pass in the feedback path: with damp 0.28 each pass keeps 72% of the
            // new output, so high frequencies decay faster.
            filter = out * (1f - damp) + filter * damp
            buf[idx] = x + filter * feedback
            idx = (idx + 1) % buf.size
            return out
        }
    }

    private class AllPass(size: Int) {
        private val buf = FloatArray(size); private var idx = 0
        fun reset() { buf.fill(0f); idx = 0 }
        fun process(x: Float, g: Float): Float {
            val out = buf[idx]
            // Output is the delayed value minus the input, while the line stores the input plus g
            // times the delayed value.
            val vOut = -x + out
            buf[idx] = x + out * g
            idx = (idx + 1) % buf.size
            return vOut
        }
    }
}
