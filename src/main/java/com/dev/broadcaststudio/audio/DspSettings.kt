/*
 * Holds one immutable snapshot of every DSP parameter, each with a default, so a blank
 * DspSettings() leaves all gains at zero and all optional stages off except the limiter. Changes
 * are made by building a new snapshot with the data class copy(), and snapshots compare by value.
 * The companion object supplies the shared tables: the EQ band list, named EQ gain presets and
 * named voice shapes.
 */
package com.dev.broadcaststudio.audio

/**
 * eqGains defaults to one zero per entry in EQ_BANDS, so its length follows the band table. The
 * bypass flags at the end default to true, so switching one off keeps its amount and switching it
 * back on restores that amount.
 */
data class DspSettings(
    val eqGains: List<Float> = List(EQ_BANDS.size) { 0f },
    val bassBoost: Float = 0f,
    val midDb: Float = 0f,            // mid tone (peak at 1 kHz)
    val trebleDb: Float = 0f,         // treble tone (broad lift around 10 kHz)
    val pitchSemitones: Float = 0f,
    val reverb: Float = 0f,
    val echo: Float = 0f,
    val autoTune: Float = 0f,         // pitch correct to scale
    val echoDelayMs: Int = 220,       // delay time
    val robot: Boolean = false,
    val telephone: Boolean = false,
    // Pro-mic chain
    val gateEnabled: Boolean = false,
    val gateThreshold: Float = 0.02f,
    val duckEnabled: Boolean = false,
    val duckThreshold: Float = 0.05f,
    val duckDepth: Float = 0.45f,
    val compEnabled: Boolean = false,
    val compThreshold: Float = 0.55f,
    val compRatio: Float = 3f,
    val virtualizer: Float = 0f,          // stereo width (music through player)
    // Voice polish (mic) — smooth tone + chill leveler
    val voicePolish: Boolean = false,
    val voicePreset: String = "Off",      // Off / Warm / Bright / Broadcast / Deep
    val voiceLeveler: Float = 0.65f,      // how hard the voice is leveled
    // Padded bed (mic) — ambient soundboard under your voice
    val padGain: Float = 0.8f,
    // Music polish (player)
    val musicMono: Boolean = false,       // collapse stereo → mono
    val vocalRemover: Boolean = false,    // mid/side vocal attenuation
    // "Make my voice better" stage: CLARITY adds presence,
    // DE-ESS softens harsh "S" sounds.
    val voiceClarity: Float = 0f,
    val deEsser: Float = 0f,
    // Safety limiter ceiling on the finished mix.
    val limiterOn: Boolean = true,
    // Ambient room under your voice
    val environment: String = "Off",

    // === Per-effect bypass switches (A/B compare) ===
    // Each defaults ON; flip off to bypass a single effect
    // without losing its amount.
    val bassOn: Boolean = true,
    val virtualOn: Boolean = true,
    val pitchOn: Boolean = true,
    val autoTuneOn: Boolean = true,
    val reverbOn: Boolean = true,
    val deEsserOn: Boolean = true,
    val padsOn: Boolean = true,
) {
    // These tables are shared by all instances. The VOICE_PRESETS keys match the voicePreset
    // names, and "Off" is the default.
    companion object {
        /**
         * Ten ascending band frequencies, each roughly double the one before, running from 31 up
         * to 16000.
         */
        val EQ_BANDS = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

        /**
         * Each list gives exactly ten gains in EQ_BANDS order. For example, "Full Bass" puts 8 on
         * the 31 band and 0 from 1000 upward.
         */
        val PRESETS: Map<String, List<Float>> = mapOf(
            "Flat" to List(EQ_BANDS.size) { 0f },
            "Live" to listOf(-2f, -1f, 0f, 1f, 2f, 3f, 3f, 2f, 1f, 0f),
            "Full Bass" to listOf(8f, 7f, 6f, 4f, 2f, 0f, 0f, 0f, 0f, 0f),
            "Full Treble" to listOf(0f, 0f, 0f, 0f, 0f, 2f, 4f, 6f, 7f, 8f),
            "Techno" to listOf(5f, 4f, 1f, -2f, -1f, 2f, 4f, 5f, 4f, 3f),
            "Vocal" to listOf(-4f, -3f, -1f, 2f, 4f, 4f, 3f, 1f, 0f, -1f),
            "Podcast" to listOf(-6f, -4f, -1f, 3f, 5f, 4f, 2f, 0f, -1f, -2f),
            "Rock" to listOf(5f, 4f, 3f, 1f, -1f, -1f, 1f, 3f, 4f, 4f),
        )

        /** Voice-polish presets: pick the shape, the leveler does the rest. */
        val VOICE_PRESETS: Map<String, VoiceShape> = mapOf(
            "Off" to VoiceShape(0.0, 0.0, 0.0, 0.0, 1f),
            "Warm" to VoiceShape(70.0, 1.5, 2.0, 0.0, 1.15f),
            "Bright" to VoiceShape(90.0, -1.0, 4.5, 2.5, 1.10f),
            "Broadcast" to VoiceShape(85.0, -2.5, 4.0, 1.5, 1.25f),
            "Deep" to VoiceShape(60.0, 2.0, 1.0, -1.5, 1.30f),
        )
    }
}
