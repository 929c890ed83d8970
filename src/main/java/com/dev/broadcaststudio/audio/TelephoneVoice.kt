/*
 * Passes the signal through two filters and softClip after a 1.6× boost. The filters are set up
 * only on the first enabled call, so fs is read only then.
 */
package com.dev.broadcaststudio.audio

/** Band-limits the voice to the classic telephone range and adds light saturation. */
class TelephoneVoice(private val fs: Int) {
    private val hp = Biquad()
    private val lp = Biquad()
    private var ready = false

    fun process(buf: FloatArray, n: Int, enabled: Boolean) {
        if (!enabled) return
        if (!ready) {
            hp.setHighPass(fs, 300.0)
            lp.setLowPass(fs, 3400.0)
            ready = true
        }
        for (i in 0 until n) {
            // The low-pass stage runs first and its output feeds the high-pass stage.
            val y = hp.process(lp.process(buf[i]))
            buf[i] = softClip(y * 1.6f)
        }
    }
}
