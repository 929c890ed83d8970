package com.dev.broadcaststudio.audio

/** EQ shape + makeup gain for a named voice preset (linear drive). */
data class VoiceShape(
    val highPassHz: Double,
    val mudDb: Double,
    val presenceDb: Double,
    val airDb: Double,
    val drive: Float,
)
