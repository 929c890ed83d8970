/*
 * Processes one block of samples in place using the VoiceShape named by the settings' preset,
 * falling back to Broadcast for unknown names. Biquad coefficients are cached against the last
 * applied preset name, so they are only recomputed when that name changes or after reset clears
 * it. With polish on and a positive high-pass, each sample runs through four filters in series and
 * is scaled by drive before the leveler and limiter process the whole block.
 */
package com.dev.broadcaststudio.audio

/**
 * Speech polish plus peak limiting.
 *
 * Signal flow: voice EQ (high-pass → mud cut → presence → air) → DRIVE →
 * adaptive LEVELER → PEAK LIMITER. The limiter ALWAYS runs last; with polish
 * off only a gentler leveler and the limiter run.
 */
class VoiceProcessor(private val fs: Int) {

    private val highPass = Biquad()
    private val mud = Biquad()        // broad cut around ~300 Hz
    private val presence = Biquad()   // gentle lift at ~3 kHz
    private val air = Biquad()        // small high boost at ~9 kHz

    private val leveler = Leveler(fs)
    private val limiter = Compressor(fs)

    private var applied: String? = null
    private var enabled = false

    fun reset() {
        highPass.reset(); mud.reset(); presence.reset(); air.reset()
        leveler.reset(); limiter.reset()
        applied = null
    }

    fun process(buf: FloatArray, n: Int, s: DspSettings) {
        val shape = DspSettings.VOICE_PRESETS[s.voicePreset]
            ?: DspSettings.VOICE_PRESETS["Broadcast"]!!
        val activeEq = s.voicePolish && shape.highPassHz > 0
        // Filters are only recomputed when the preset changes.
        if (applied != s.voicePreset) {
            // The 20 Hz floor keeps the high-pass valid for shapes whose highPassHz is zero.
            highPass.setHighPass(fs, shape.highPassHz.coerceAtLeast(20.0))
            mud.setPeaking(fs, 300.0, 1.0, shape.mudDb)
            presence.setPeaking(fs, 3000.0, 1.1, shape.presenceDb)
            air.setPeaking(fs, 9000.0, 0.9, shape.airDb)
            applied = s.voicePreset
            enabled = activeEq
        }

        if (!activeEq) {
            // Polish off runs the leveler at 60% strength, so a voiceLeveler of 1.0 becomes 0.6.
            leveler.process(buf, n, s.voiceLeveler * 0.6f)
            limiter.process(buf, n, 0.7f, 3.0f, true) // safety clamp
            return
        }

        // --- voice EQ → drive ---
        for (i in 0 until n) {
            var x = buf[i]
            x = highPass.process(x)
            x = mud.process(x)
            x = presence.process(x)
            x = air.process(x)
            buf[i] = x * shape.drive
        }
        // --- adaptive leveler ---
        leveler.process(buf, n, s.voiceLeveler)

        // --- safety limiter (ALWAYS on) ---
        limiter.process(buf, n, 0.62f, 3.5f, true)
    }
}
