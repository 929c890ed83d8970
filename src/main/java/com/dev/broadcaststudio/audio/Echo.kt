/*
 * Feedback echo over a delay line of up to maxMs. The repeat level and the feedback grow with
 * amount, and the delay may change between calls (clamped to the line). reset() drops the tail.
 */
package com.dev.broadcaststudio.audio

class Echo(private val fs: Int, maxMs: Int = 1000) {
    private val line = FloatArray((fs * maxMs / 1000).coerceAtLeast(1) + 1)
    private var w = 0

    fun reset() { line.fill(0f); w = 0 }

    fun process(buf: FloatArray, n: Int, delayMs: Int, amount: Float, enabled: Boolean) {
        if (!enabled) return
        val a = amount.coerceIn(0f, 1f)
        val d = (fs * delayMs / 1000).coerceIn(1, line.size - 1)
        val feedback = 0.25f + 0.45f * a
        for (i in 0 until n) {
            var r = w - d; if (r < 0) r += line.size
            val wet = line[r]
            val x = buf[i]
            line[w] = x + wet * feedback
            w++; if (w == line.size) w = 0
            buf[i] = x + wet * a
        }
    }
}
