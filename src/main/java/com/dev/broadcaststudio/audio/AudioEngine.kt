/*
 * Captures microphone audio, mixes it with decoded music and pushes the result through a per-block
 * DSP chain, handing interleaved stereo to onBlock and to a local monitor. start() opens the
 * recorder and MonitorOutput, then launches a high-priority thread whose audioLoop reads BLOCK
 * frames (or makes silence, paced by sleeping, when the mic is disabled) and calls processBlock.
 * Each block snapshots the volatile settings, runs the mic chain, reads music from the ring buffer
 * that MusicDecoder fills, mixes both and runs processChannel per side. It then limits, adds the
 * beep, feeds the monitor, applies fades and updates the loudness estimate and meters. UI threads
 * write the @Volatile fields, while the filters and scratch arrays are touched only from
 * processBlock; stop() clears running, joins the thread, then releases effects, monitor and
 * decoder.
 */
package com.dev.broadcaststudio.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import java.util.Arrays
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Real-time audio engine.
 *
 *  MIXING (in software, not the device's audio session):
 *    • MIC: NOISE GATE, auto-tune, de-esser, voice processing, clarity;
 *      DUCKING lowers the music while speaking.
 *    • MUSIC: mono / vocal-remover, then mixed with the mic.
 *    • MASTER: rumble filter + EQ + bass shelf + effects + compressor → LIMITER → OUTPUT (live + monitor).
 *    • Only the mixed master goes out.
 *
 *  MONITOR: hears the MASTER by default; mic-only or music-only when set.
 *  SYSTEM DSP: AGC/Noise-Suppressor are optional and off by default.
 */
class AudioEngine(
    val sampleRate: Int = 44100,
    private val micEnabled: Boolean = true,
    private val appContext: Context? = null,
    private val bufferSeconds: Int = 2,
    private val onBlock: (FloatArray, Int) -> Unit = { _, _ -> },
) {
    companion object {
        /**
         * Frames per processing block; at 44100 Hz one block lasts about 23 ms (1024 / 44100), and
         * every scratch array below is sized from it.
         */
        const val BLOCK = 1024
        /**
         * Held in the companion, so it is shared by all engines; the audio thread rewrites it
         * every 20 blocks and it reads -70 until the first estimate.
         */
        @Volatile
        var lastLufs: Float = -70f
    }

    // ---- Settings (writable from the UI) ----
    @Volatile var settings: DspSettings = DspSettings()
    // Linear gain applied to the processed mic when it is mixed; processBlock treats it as 0 when
    // the mic is muted or disabled.
    @Volatile var micGain = 1f
    @Volatile var musicGain = 1f
    @Volatile var micMuted = false
    @Volatile var musicMuted = false
    // "mic" and "music" select those sources; any other string, including "both", monitors the
    // master mix.
    @Volatile var monitorMode: String = "both"
    @Volatile var monitorEnabled: Boolean = true
    @Volatile var monitorGain: Float = 1f
    @Volatile var systemAgcEnabled: Boolean = false   // optional system AGC
        set(v) { field = v; try { agc?.enabled = v } catch (_: Exception) { } }
    @Volatile var systemNsEnabled: Boolean = false    // optional system noise suppressor
        set(v) { field = v; try { noiseSuppressor?.enabled = v } catch (_: Exception) { } }

    // Capacity scales with sampleRate and bufferSeconds clamped to 1..4; the defaults give 44100 ×
    // 2 = 88200 as the first argument.
    val musicBuffer = FloatRingBuffer(sampleRate * bufferSeconds.coerceIn(1, 4), 2)
    val pads = EffectPads(4)                            // 4 instant SFX pads, mixed into MASTER

    @Volatile
    var running = false
        private set
    // Stamped at the start of every processBlock and stays 0 until the first block, which
    // isStalled relies on.
    @Volatile
    var lastActivityMs: Long = 0
        private set

    private var thread: Thread? = null
    private var micRec: AudioRecord? = null
    private var monitor: MonitorOutput? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null
    // Receives mic, music and master levels mapped to 0..1 by toLevel, and is called on the audio
    // thread about every 11 blocks.
    var onLevels: ((Float, Float, Float) -> Unit)? = null

    // True only once a block has run and more than 4 s have passed since the last one, e.g. 5000
    // ms of silence from a hung read.
    fun isStalled(): Boolean =
        running && lastActivityMs > 0 && System.currentTimeMillis() - lastActivityMs > 4_000

    // Sized for BLOCK stereo frames so one interleaved read of BLOCK × micChannels samples always
    // fits.
    private val micShort = ShortArray(BLOCK * 2)
    private var micChannels = 1
    private val micF = FloatArray(BLOCK)
    // Interleaved L,R music samples; the vocal remover and mono steps rewrite it in place, and the
    // monitor and meter read the result.
    private val musicF = FloatArray(BLOCK * 2)
    // DSP buffers are pre-allocated once — no per-block allocations
    private val L = FloatArray(BLOCK)
    private val R = FloatArray(BLOCK)
    // Reused both for the scaled monitor copy and for the final output, so onBlock gets the same
    // array each block and its contents are overwritten by the next block.
    private val outF = FloatArray(BLOCK * 2)

    // ---- EQ + effect chain (per channel) ----
    private val eqL = Array(DspSettings.EQ_BANDS.size) { Biquad() }
    // One peaking filter per EQ band and channel; applySettings sets their coefficients, and
    // processChannel runs them in band order.
    private val eqR = Array(DspSettings.EQ_BANDS.size) { Biquad() }
    private val bassL = Biquad()
    private val bassR = Biquad()
    private val midL = Biquad()      // mid and treble tone
    private val midR = Biquad()
    private val trebleL = Biquad()
    private val trebleR = Biquad()
    private val rumbleL = Biquad()   // DC + ultra-low rumble filter
    private val rumbleR = Biquad()
    // Ensures the fixed 45 Hz high-pass coefficients are computed only once rather than on every
    // settings change.
    private var rumbleReady = false
    private val pitchL = PitchShifter(sampleRate)
    private val pitchR = PitchShifter(sampleRate)
    private val reverbL = Reverb(sampleRate)
    private val reverbR = Reverb(sampleRate)
    private val robotL = RobotVoice(sampleRate)
    private val robotR = RobotVoice(sampleRate)
    private val telL = TelephoneVoice(sampleRate)
    private val telR = TelephoneVoice(sampleRate)

    // ---- MIC chain ----
    private val gate = NoiseGate(sampleRate)
    private val compL = Compressor(sampleRate)
    private val compR = Compressor(sampleRate)
    private val ducker = AutoDucker(sampleRate)
    private val voice = VoiceProcessor(sampleRate)
    private val autoTune = AutoTune(sampleRate)        // pitch correction
    private val deEsser = DeEsser(sampleRate)          // sibilance tamer

    // ---- MASTER ----
    private val limiterL = Limiter(sampleRate)
    private val limiterR = Limiter(sampleRate)

    // ---- MASTER tone + creative effects ----
    private val clarity = Biquad()
    // Separate echo instances per channel so each side keeps its own delay history; the cave pair
    // is used only for the "Cave" environment.
    private val caveL = Echo(sampleRate, 900)
    private val caveR = Echo(sampleRate, 900)
    private val echoL = Echo(sampleRate)
    private val echoR = Echo(sampleRate)
    // Current fade gain in 0..1; playTrack resets it to 0 and processBlock ramps it back to 1.
    private var fadeIn = 1f   // 800 ms fade-in to hide start-up pop

    // ---- Track position reported by the decoder ----
    @Volatile private var trackPosMs = -1L
    // Last position and duration from the decoder's onProgress callback, in milliseconds; -1
    // until reported and again once the track ends or stops, which keeps the end
    // fade-out off.
    @Volatile private var trackDurMs = -1L

    // May be invoked from the caller of start(), from the audio thread or from the decoder's
    // callbacks.
    var onError: ((String) -> Unit)? = null
    var onTrackEnded: (() -> Unit)? = null
    var onTrackPosition: ((Long, Long) -> Unit)? = null

    // Returns true at once if already running; returns false, after reporting through onError,
    // when capture is unsupported, the recorder cannot be created or it fails to initialize.
    fun start(): Boolean {
        if (running) return true
        if (micEnabled) {
            // Stereo capture. Fall back to mono if unsupported.
            var inCh = AudioFormat.CHANNEL_IN_STEREO
            // A non-positive result means the format is unsupported, so stereo is tried first and
            // mono second.
            var minBuf = AudioRecord.getMinBufferSize(sampleRate, inCh, AudioFormat.ENCODING_PCM_16BIT)
            if (minBuf <= 0) {
                inCh = AudioFormat.CHANNEL_IN_MONO
                minBuf = AudioRecord.getMinBufferSize(sampleRate, inCh, AudioFormat.ENCODING_PCM_16BIT)
            }
            if (minBuf <= 0) {
                onError?.invoke("This device does not support $sampleRate Hz capture.")
                return false
            }
            // Drives both the read size in audioLoop and the stereo-to-mono down-mix in
            // processBlock.
            micChannels = if (inCh == AudioFormat.CHANNEL_IN_STEREO) 2 else 1

            val rec = try {
                // Buffer is twice the reported minimum but never below 8192 bytes, giving headroom
                // against scheduling jitter.
                AudioRecord(
                    MediaRecorder.AudioSource.MIC, sampleRate, inCh,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf * 2, 8192),
                )
            } catch (e: Exception) {
                onError?.invoke("Could not open the microphone: ${e.message}"); return false
            }
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release(); onError?.invoke("Microphone is busy or blocked by another app."); return false
            }
            // System AGC/NS are optional
            try {
                if (NoiseSuppressor.isAvailable()) {
                    // Both effects are attached to the recorder's session and start in the current
                    // state; later changes to systemNsEnabled or systemAgcEnabled switch them live.
                    noiseSuppressor = NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = systemNsEnabled }
                }
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(rec.audioSessionId)?.apply { enabled = systemAgcEnabled }
                }
            } catch (_: Exception) { /* unavailable — affects only system processing */ }

            micRec = rec
        }
        // Without a mic, monitor writes are blocking
        val mon = MonitorOutput(sampleRate).apply { blocking = !micEnabled }
        mon.start(); monitor = mon
        running = true
        // running is set before the thread starts; otherwise audioLoop's while check could see
        // false and exit at once.
        thread = Thread { audioLoop() }.apply { name = "studio-audio"; start() }
        return true
    }

    // The loop notices running = false at the next block; audioLoop itself stops and releases the
    // recorder, so here the reference is only dropped.
    fun stop() {
        running = false
        // Waits at most 1.5 s; if the loop is still blocked, teardown continues anyway.
        thread?.join(1500)
        thread = null
        try {
            noiseSuppressor?.release(); agc?.release()
        } catch (_: Exception) { }
        noiseSuppressor = null; agc = null
        micRec = null
        monitor?.stop(); monitor = null
        stopMusic()
    }

    // ---- Beep ----
    private var beepTotal = 1
    private var beepLeft = 0
    private var beepFreq = 1000.0
    private var beepPhase = 0.0

    // Length in samples is sampleRate × ms / 1000, e.g. 44100 × 450 / 1000 = 19845; a new call
    // restarts any beep that is still sounding.
    fun playBeep(ms: Int = 450, freq: Double = 1000.0) {
        beepTotal = (sampleRate * ms / 1000).coerceAtLeast(1)
        beepLeft = beepTotal; beepFreq = freq; beepPhase = 0.0
    }

    // ---- Music ----
    private var decoder: MusicDecoder? = null

    // The old decoder is stopped and the buffer cleared before the new decoder starts, so no
    // samples from the previous track leak into the new one.
    fun playTrack(path: String, startMs: Long = 0) {
        stopMusic()
        musicBuffer.clear()
        fadeIn = 0f   // start fade-in to avoid a pop
        val d = MusicDecoder(
            sampleRate, musicBuffer, appContext,
            onEnded = { trackPosMs = -1L; trackDurMs = -1L; onTrackEnded?.invoke() },
            onError = { e -> onError?.invoke(e) },
            onProgress = { p, du -> trackPosMs = p; trackDurMs = du; onTrackPosition?.invoke(p, du) },
        )
        decoder = d
        d.start(path, startMs)
    }
    // Clearing drops audio that is already buffered, so playback goes silent at once instead of
    // draining the buffer.
    fun pauseMusic() { decoder?.paused = true; musicBuffer.clear() }
    fun resumeMusic() { decoder?.paused = false }
    fun stopMusic() { decoder?.stop(); decoder = null; musicBuffer.clear(); trackPosMs = -1L; trackDurMs = -1L }
    // Both getters return 0 when no track is loaded.
    fun musicPositionMs(): Long = decoder?.positionMs ?: 0
    fun musicDurationMs(): Long = decoder?.durationMs ?: 0

    private fun audioLoop() {
        // Urgent-audio priority lowers the chance the thread is descheduled long enough to overrun
        // the recorder.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val rec = micRec
        try { rec?.startRecording() } catch (e: Exception) {
            onError?.invoke("Could not start recording: ${e.message}")
            try { rec?.release() } catch (_: Exception) { }
            running = false; return
        }
        // Wall-clock length of one block for pacing, e.g. 1024 × 1000 / 44100 = 23 ms with integer
        // division, never below 1.
        val blockMs = (BLOCK * 1000L / sampleRate).coerceAtLeast(1)
        while (running) {
            val frames: Int
            val sleepStartNs: Long
            if (rec != null) {
                val n = try { rec.read(micShort, 0, BLOCK * micChannels) } catch (_: Exception) { -1 }
                // A negative result (read error or exception) ends the loop; zero just retries.
                if (n <= 0) { if (n < 0) break else continue }
                // Converts the sample count to frames and caps it at BLOCK, since the read asked
                // for BLOCK × micChannels samples.
                frames = (n / micChannels).coerceAtMost(BLOCK)
                sleepStartNs = 0
            } else {
                // generate silence — music only
                sleepStartNs = System.nanoTime()
                // Zeroed samples let the same mic path run unchanged when no recorder exists.
                Arrays.fill(micShort, 0, BLOCK * micChannels, 0.toShort())
                frames = BLOCK
            }
            // A DSP exception is reported but does not stop the loop; the next block is tried.
            try { processBlock(frames) } catch (e: Exception) { onError?.invoke("DSP error: ${e.message}") }
            if (rec == null) {
                val elapsedMs = (System.nanoTime() - sleepStartNs) / 1_000_000
                // Sleeps for the rest of the block so music-only mode runs near real time, e.g. 5
                // ms of processing leaves 18 ms of sleep.
                val remain = blockMs - elapsedMs
                if (remain > 0) try { Thread.sleep(remain) } catch (_: InterruptedException) { break }
            }
        }
        try { rec?.stop() } catch (_: Exception) { }
        try { rec?.release() } catch (_: Exception) { }
        // Also clears running when the loop ends on a read or interrupt error, so isStalled and
        // start() see a stopped engine.
        running = false
    }

    private fun processBlock(frames: Int) {
        lastActivityMs = System.currentTimeMillis()
        val s = settings
        // Compared by identity: new settings apply only when a new DspSettings object is assigned,
        // not when fields of the current one change.
        if (s !== appliedSettings) { applySettings(s); appliedSettings = s }

        val micOn = micEnabled && !micMuted
        val mg = if (micOn) micGain else 0f

        // ---- MIC to float (full-scale = 32768) ----
        for (i in 0 until frames) {
            // Stereo is averaged: (a + b) / 65536 equals the mean of a/32768 and b/32768, e.g.
            // 16384 and 16384 give 0.5.
            micF[i] = if (micChannels == 2)
                (micShort[i * 2] + micShort[i * 2 + 1]) / 65536f
            else
                micShort[i] / 32768f
        }
        gate.process(micF, frames, s.gateThreshold, s.gateEnabled)
        // Auto-tune and de-esser are skipped when the mic's effective gain is zero, so they do no
        // work on an unheard signal.
        autoTune.process(micF, frames, s.autoTune, s.autoTuneOn && s.autoTune > 0.01f && mg > 0f)
        deEsser.process(micF, frames, s.deEsser, s.deEsserOn && s.deEsser > 0.01f && mg > 0f)
        voice.process(micF, frames, s)
        if (s.voiceClarity > 0.01f) for (i in 0 until frames) micF[i] = clarity.process(micF[i])

        // Mic RMS (for display) and ducker gain
        var sq = 0f
        for (i in 0 until frames) sq += micF[i] * micF[i]
        val micRms = sqrt(sq / frames)
        // Measured on the processed mic before micGain, and the returned gain scales only the
        // music.
        val duckGain = ducker.gainFor(micRms, s.duckThreshold, s.duckDepth, s.duckEnabled && mg > 0f)

        // ---- MUSIC ----
        musicBuffer.read(musicF, frames)

        // Mono source + vocal remover — applied before the other effects
        if (s.musicMono) {
            for (i in 0 until frames) {
                // Mid = average of both channels, written to both sides.
                val mid = (musicF[i * 2] + musicF[i * 2 + 1]) * 0.5f
                musicF[i * 2] = mid; musicF[i * 2 + 1] = mid
            }
        }
        if (s.vocalRemover) {                  // out-of-phase center cancellation
            for (i in 0 until frames) {
                // Subtracting removes anything panned dead center, e.g. L = R = 0.5 gives 0; the
                // sides are written in opposite polarity.
                val vocal = (musicF[i * 2] - musicF[i * 2 + 1]) * 0.85f
                musicF[i * 2] = vocal
                musicF[i * 2 + 1] = -vocal
            }
        }
        // e.g. musicGain 0.8 with duckGain 0.5 gives 0.4; muting forces 0 whatever the ducker
        // says.
        val mu = (if (musicMuted) 0f else musicGain) * duckGain  // ducking on MUSIC only

        // mix mic + music into L/R, then pads before effects
        for (i in 0 until frames) { val mic = micF[i] * mg; L[i] = musicF[i * 2] * mu + mic; R[i] = musicF[i * 2 + 1] * mu + mic }
        if (s.padsOn) pads.mixInto(L, R, frames, s.padGain)
        // Virtualizer: M/S stereo width (center = M is kept)
        if (s.virtualOn && s.virtualizer > 0.001f) {
            // Width runs from 1 to 2.2, e.g. virtualizer 0.5 gives 1.6; only the side signal is
            // scaled, so the center stays put.
            val w = 1f + s.virtualizer.coerceIn(0f, 1f) * 1.2f
            for (i in 0 until frames) {
                val m = (L[i] + R[i]) * 0.5f
                val side = (L[i] - R[i]) * 0.5f * w
                L[i] = m + side; R[i] = m - side
            }
        }

        // Equal-tempered ratio 2^(semitones/12): +12 gives 2.0, -12 gives 0.5, +7 gives about
        // 1.498.
        val ratio = 2.0.pow((s.pitchSemitones / 12.0f).toDouble()).toFloat()
        val pitchOn = kotlin.math.abs(s.pitchSemitones) > 0.05f
        processChannel(L, frames, eqL, bassL, midL, trebleL, rumbleL, pitchL, reverbL, echoL, caveL, robotL, telL, compL, s, ratio, pitchOn)
        processChannel(R, frames, eqR, bassR, midR, trebleR, rumbleR, pitchR, reverbR, echoR, caveR, robotR, telR, compR, s, ratio, pitchOn)

        // ---- MASTER LIMITER (live + monitor + meter all pass through) ----
        limiterL.process(L, frames, 0.98f, s.limiterOn)
        limiterR.process(R, frames, 0.98f, s.limiterOn)

        // ---- BEEP — short two-step tone with fade in/out
        // The beep is a stereo confirmation signal: it is injected into BOTH L and R
        // so it plays as a center/dual-mono tone (acting as a "stereo beep")
        if (beepLeft > 0) {
            val total = beepTotal.toDouble()
            var j = 0
            while (j < frames && beepLeft > 0) {
                // Runs from 0 at the first beep sample toward 1 at the last.
                val progress = 1.0 - beepLeft / total
                // Linear ramp up over the first 12% and down over the last 12% to avoid clicks.
                val env = when {
                    progress < 0.12 -> progress / 0.12
                    progress > 0.88 -> (1.0 - progress) / 0.12
                    else -> 1.0
                }
                // The second step is 1.35 × the base, e.g. 1000 Hz becomes 1350 Hz after 45% of
                // the beep.
                val freq = if (progress < 0.45) beepFreq else beepFreq * 1.35
                val tone = (sin(beepPhase) * 0.3 * env).toFloat()
                // Phase advances by 2π·f/sampleRate per sample and continues across blocks, so the
                // tone has no seam at block edges.
                beepPhase += 2 * Math.PI * freq / sampleRate
                L[j] += tone; R[j] += tone   // dual-mono tone: stereo beep
                beepLeft--; j++
            }
            // Resetting the phase makes the next beep start from zero.
            if (beepLeft <= 0) beepPhase = 0.0
        }

        // ---- Monitor (different source as the user selects) ----
        monitor?.let { out ->
            if (monitorEnabled) when (monitorMode) {
                "mic" -> out.writeMono(micF, frames, monitorGain * mg)
                "music" -> out.writeInterleaved(musicF, frames, monitorGain * mu)
                else -> {
                    // At full gain the master arrays are written directly, with no copy.
                    if (monitorGain >= 0.999f) out.writeStereo(L, R, frames)
                    else { // scale the monitor copy only; L/R stay untouched for the output
                        for (i in 0 until frames) { outF[i * 2] = L[i]; outF[i * 2 + 1] = R[i] }
                        out.writeInterleaved(outF, frames, monitorGain)
                    }
                }
            }
        }

        // 800 ms fade-in — hides the start-up pop when the first block is loud
        if (fadeIn < 1f) {
            val step = 1f / (sampleRate * 0.8f)
            for (i in 0 until frames) {
                val gg = (fadeIn + i * step).coerceAtMost(1f); L[i] *= gg; R[i] *= gg
            }
            fadeIn = (fadeIn + frames * step).coerceAtMost(1f)
        }
        // 1.5 s fade-out at music end — hides the stop pop
        if (trackDurMs > 0 && trackPosMs >= 0) {
            // Time left in the track; over the last 1500 ms the gain falls linearly, e.g. 750
            // left gives 0.5, applied uniformly to the whole block.
            val remain = trackDurMs - trackPosMs
            if (remain in 0..1500) {
                val gg = (remain / 1500f).coerceIn(0f, 1f)
                for (i in 0 until frames) { L[i] *= gg; R[i] *= gg }
            }
        }

        // ---- Approximate LUFS from the dual-mono sum.
        // NOT full ITU-R BS.1770 (no K-weighting pre-filter). Used for
        // UI display only, NOT for true broadcast compliance.
        var ms = 0.0
        // Mean square of the mid signal, which is what the loudness estimate uses.
        for (i in 0 until frames) { val v = (L[i] + R[i]) * 0.5f; ms += v * v }   // dual-mono
        if (frames > 0) {
            lufsAcc += ms / frames; lufsCount++
            if (lufsCount >= 20) {
                // Averages the per-block mean squares over 20 blocks; e.g. RMS 0.1 gives -20 -
                // 0.691 ≈ -20.7, and the 1e-5 floor gives about -100.7.
                val rmsAll = sqrt(lufsAcc / lufsCount).coerceAtLeast(1e-5)
                lastLufs = (20.0 * log10(rmsAll) - 0.691).toFloat()
                lufsAcc = 0.0; lufsCount = 0
            }
        }

        // ---- Output + meter ----
        for (i in 0 until frames) { outF[i * 2] = L[i]; outF[i * 2 + 1] = R[i] }
        // Called on the audio thread with the shared outF array after the fades, so it receives
        // exactly what the loudness estimate measured.
        onBlock(outF, frames)

        // ---- Meter every 11 blocks — RMS in dBFS, scaled to -60..0 dB range ----
        meterTick++
        if (meterTick >= 11) {  // ~1024/44100*11 ≈ 256 ms → ~4 Hz
            meterTick = 0
            var masterSq = 0f; var musicSq = 0f
            for (i in 0 until frames) {
                masterSq += L[i] * L[i] + R[i] * R[i]
                musicSq += musicF[i * 2] * musicF[i * 2]
            }
            // Master RMS averages both channels over frames × 2 samples, while the music level
            // uses only the left music channel.
            val masterRms = sqrt(masterSq / (frames * 2))
            val musicRms = sqrt(musicSq / frames)
            // dBFS → 0..1 scale (≤-60 → 0, ≥0 → 1)
            onLevels?.invoke(toLevel(micRms * mg), toLevel(musicRms * mu), toLevel(masterRms))
        }
    }

    // Fixed order per channel: rumble high-pass, EQ, bass shelf, mid/treble tone, telephone, pitch,
    // robot, reverb, cave, echo, compressor; the limiter follows in processBlock.
    private fun processChannel(
        buf: FloatArray, n: Int,
        eq: Array<Biquad>, bass: Biquad, mid: Biquad, treble: Biquad, rumble: Biquad, pitch: PitchShifter,
        reverb: Reverb, echo: Echo, cave: Echo, robot: RobotVoice, tel: TelephoneVoice, comp: Compressor,
        s: DspSettings, ratio: Float, pitchOn: Boolean,
    ) {
        // DC / ultra-low rumble filter (<45 Hz)
        if (!rumbleReady) rumble.setHighPass(sampleRate, 45.0)
        for (i in 0 until n) buf[i] = rumble.process(buf[i])
        for (q in eq) for (i in 0 until n) buf[i] = q.process(buf[i])      // EQ bands
        if (s.bassOn) for (i in 0 until n) buf[i] = bass.process(buf[i])   // independent bass shelf
        for (i in 0 until n) buf[i] = treble.process(mid.process(buf[i]))  // mid + treble tone
        tel.process(buf, n, s.telephone)
        pitch.process(buf, n, ratio, pitchOn && s.pitchOn)                 // pitch shift
        robot.process(buf, n, 42.0, s.robot)                               // robot voice
        reverb.process(buf, n, s.reverb, s.reverbOn && s.reverb > 0.001f)  // room reverb
        // The cave echo uses fixed arguments and is on only when the environment string is exactly
        // "Cave".
        if (s.environment == "Cave") cave.process(buf, n, 260, 0.7f, true) // cave = echo
        echo.process(buf, n, s.echoDelayMs, s.echo, s.echo > 0.001f)       // echo
        comp.process(buf, n, s.compThreshold, s.compRatio, s.compEnabled)
    }

    private var appliedSettings: DspSettings? = null
    // Runs on the audio thread only when a new settings object appears; a missing EQ gain defaults
    // to 0, leaving that band flat.
    private fun applySettings(s: DspSettings) {
        for (i in DspSettings.EQ_BANDS.indices) {
            val g = s.eqGains.getOrElse(i) { 0f }.toDouble()
            val f = DspSettings.EQ_BANDS[i].toDouble()
            // Both channels get identical coefficients with a Q of 1.41, so the stereo image is
            // unchanged.
            eqL[i].setPeaking(sampleRate, f, 1.41, g); eqR[i].setPeaking(sampleRate, f, 1.41, g)
        }
        bassL.setLowShelf(sampleRate, 110.0, s.bassBoost); bassR.setLowShelf(sampleRate, 110.0, s.bassBoost)
        midL.setPeaking(sampleRate, 1000.0, 0.7, s.midDb.toDouble()); midR.setPeaking(sampleRate, 1000.0, 0.7, s.midDb.toDouble())
        trebleL.setPeaking(sampleRate, 10000.0, 0.5, s.trebleDb.toDouble()); trebleR.setPeaking(sampleRate, 10000.0, 0.5, s.trebleDb.toDouble())
        if (!rumbleReady) {                                            // fixed rumble HPF at 45 Hz
            rumbleL.setHighPass(sampleRate, 45.0); rumbleR.setHighPass(sampleRate, 45.0); rumbleReady = true
        }
        // voiceClarity is scaled by 9 for the 3500 Hz peak, e.g. 0.5 passes 4.5 as the gain.
        clarity.setPeaking(sampleRate, 3500.0, 0.9, s.voiceClarity * 9.0)
        // Effects are cleared when switched off, so stale state does not replay when they come
        // back on.
        if (!s.robot) { robotL.reset(); robotR.reset() }
        if (s.reverb <= 0.001f) { reverbL.reset(); reverbR.reset() }   // discard reverb tail on toggle
        if (s.echo <= 0.001f) { echoL.reset(); echoR.reset() }         // discard echo tail on toggle
    }

    // Counts blocks between meter updates; it resets at 11, about 256 ms at 44100 Hz.
    private var meterTick = 0

    /** Loudness estimate across 20 blocks */
    private var lufsAcc = 0.0
    private var lufsCount = 0

    /** Linear RMS → -60..0 dBFS mapped to 0..1 for UI bars */
    private fun toLevel(rms: Float): Float {
        // The floor keeps log10 away from zero and returns an empty bar for near-silence.
        if (rms <= 1e-6f) return 0f
        val db = 20f * log10(rms)            // ≤ 0 dBFS
        // Maps -60..0 dB onto 0..1, e.g. RMS 0.1 is -20 dB, giving 40/60 ≈ 0.67; RMS 0.001 is -60
        // dB, giving 0.
        return ((db + 60f) / 60f).coerceIn(0f, 1f)
    }
}
