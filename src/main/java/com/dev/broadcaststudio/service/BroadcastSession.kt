/*
 * Runs one live broadcast in two phases: connect() opens the StreamClient, then startAudio()
 * builds the encoder, a sender thread and the AudioEngine. The engine's PCM callback feeds the
 * encoder, and the encoder's output callback offers frames to a bounded queue. The sender thread
 * drains that queue to the socket and also passes each frame to the Recorder, if one is attached.
 * The volatile running flag is shared across threads: stop() clears it, and the sender clears it
 * itself when a write fails. connect() must succeed before startAudio(), and stop() undoes both
 * phases.
 */
package com.dev.broadcaststudio.service

import android.content.Context
import com.dev.broadcaststudio.audio.AacEncoder
import com.dev.broadcaststudio.audio.AudioEncoder
import com.dev.broadcaststudio.audio.AudioEngine
import com.dev.broadcaststudio.audio.Mp3Encoder
import com.dev.broadcaststudio.audio.Recorder
import com.dev.broadcaststudio.data.Diag
import com.dev.broadcaststudio.data.HistoryStore
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.stream.StreamClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One live broadcast: capture -> encode -> socket, with an optional local recording
 * fed by the same encoded frames (so the saved file matches exactly what aired).
 */
class BroadcastSession(
    private val context: Context,
    private val config: ServerConfig,
    private val bufferSeconds: Int = 2,
) {
    /**
     * Set only after connect() succeeds; startAudio() refuses to run without it, and stop() closes
     * and clears it.
     */
    private var client: StreamClient? = null
    private var encoder: AudioEncoder? = null
    @Volatile var engine: AudioEngine? = null
        private set
    private var recorder: Recorder? = null
    /**
     * Written by stop() and by the sender thread, and read by the sender loop, so it is volatile;
     * once cleared, the loop exits within one 200 ms poll.
     */
    @Volatile var running = false
        private set

    // Encoded frames are handed to a dedicated sender so capture/encode never block on the socket.
    private class Frame(val data: ByteArray, val ptsUs: Long)
    // Bounded so a dead socket can't eat RAM. On overflow the frame is dropped and counted.
    private val queue = ArrayBlockingQueue<Frame>(96)
    private var sender: Thread? = null

    /** Compressed bytes successfully pushed to the socket. */
    @Volatile
    var bytesSent: Long = 0L
        private set

    /** Frames dropped because the encode→send queue was full. */
    @Volatile
    var framesDropped: Long = 0L
        private set

    /** Fired when the send loop declares the stream dead (socket error). */
    var onStreamLost: ((reason: String) -> Unit)? = null

    /** Phase 1: connect to the server before any audio is opened. */
    fun connect(): String? {
        // The MIME type sent to the server matches the encoder startAudio() will build:
        // "audio/mpeg" when useMp3 is set, "audio/aac" otherwise.
        val c = StreamClient(config.copy(contentType = if (config.useMp3) "audio/mpeg" else "audio/aac"))
        // Returns null on success or an error message; a client that failed to connect is closed
        // and never stored.
        return try {
            c.connect()
            client = c
            null
        } catch (e: Exception) {
            c.close()
            e.message ?: "Connection failed"
        }
    }

    /** Phase 2: bring up the encoder, engine, and sender. */
    fun startAudio(): String? {
        val c = client ?: return "Not connected to the server"
        encoder = try {
            // The MP3 encoder takes the bitrate as given, while AAC gets bitrate * 1000 (128
            // becomes 128000). Both callbacks use a non-blocking offer and count a drop once all
            // 96 queue slots are full.
            if (config.useMp3) Mp3Encoder(config.sampleRate, config.channels, config.bitrate) { data, _, pts ->
                if (!queue.offer(Frame(data, pts))) framesDropped++
            } else AacEncoder(config.sampleRate, config.channels, config.bitrate * 1000) { data, _, pts ->
                if (!queue.offer(Frame(data, pts))) framesDropped++
            }
        } catch (e: Exception) {
            return "Encoder could not start: ${e.message}"
        }
        // Must be set before the sender thread starts, or its while loop would exit at once.
        running = true

        sender = Thread {
            while (running) {
                // The 200 ms timeout makes the loop recheck running regularly; an empty poll or an
                // interrupt from stop() gives null and goes back to the check.
                val f = try { queue.poll(200, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { null } ?: continue
                try {
                    c.write(f.data, 0, f.data.size)
                    bytesSent += f.data.size
                    // Runs only after the socket write succeeds, so the recording holds exactly
                    // the frames that were sent.
                    recorder?.write(f.data, f.data.size, f.ptsUs, encoder?.csdFormat())
                } catch (e: Exception) {
                    // The running check means onStreamLost fires at most once, and not at all when
                    // stop() cleared running first.
                    if (running) {
                        running = false
                        onStreamLost?.invoke(e.message ?: "The stream dropped")
                    }
                    return@Thread  // socket dead — stop sending
                }
            }
        }.apply { name = "stream-sender"; start() }

        // The engine starts after the sender exists, so captured audio always has a consumer. The
        // callback reads encoder on every call, so callbacks that arrive after stop() nulls it do
        // nothing.
        val eng = AudioEngine(config.sampleRate, micEnabled = true, appContext = context.applicationContext,
            bufferSeconds = bufferSeconds) { pcm, frames ->
            encoder?.encode(pcm, frames)
        }
        engine = eng
        // A microphone failure runs the full stop(), which also closes the connection, so a retry
        // must call connect() again.
        if (!eng.start()) { stop(); return "The microphone could not be opened" }
        eng.playBeep()
        return null
    }

    fun stop() {
        Diag.log("session", "stop (recording=${recorder != null})")
        // Cleared first so the teardown below is not reported through onStreamLost as a lost
        // stream.
        running = false
        engine?.stop(); engine = null
        sender?.interrupt()
        // Waits up to 600 ms for the sender to exit; the queue is cleared afterwards so leftover
        // frames never reach a later session.
        try { sender?.join(600) } catch (_: InterruptedException) {}
        sender = null
        queue.clear()
        // The recording is finalized before the encoder stops.
        stopRecording()
        encoder?.stop(); encoder = null
        client?.close(); client = null
    }

    /** Start recording the sent stream to a new file. Returns the file. */
    fun startRecording(): File {
        // Falls back to internal storage when no external files dir is available, and creates the
        // Recordings folder if it is missing.
        val dir = HistoryStore.recordingsDir(context).apply { if (!exists()) mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val ext = if (config.useMp3) "mp3" else "m4a"
        val file = File(dir, "show_$stamp.$ext")
        // From now on the sender writes each sent frame to this recorder as well.
        recorder = Recorder(file, config.useMp3)
        return file
    }

    /** Stop recording; returns the saved file (or null). */
    fun stopRecording(): File? {
        // The field is cleared before stop() is called on the recorder, so the sender stops
        // feeding it; returns null when nothing is recording.
        val r = recorder ?: return null
        recorder = null
        return r.stop()
    }

    val isRecording: Boolean get() = recorder != null

    /** Split off the in-flight recorder so it can be finalized on another thread. */
    fun detachRecorder(): Recorder? = recorder.also { recorder = null }
    /** Adopt an existing recorder (for resuming after a pause). */
    fun adoptRecorder(r: Recorder?) { recorder = r }

    /** Push the now-playing track to the server as a metadata update. */
    fun sendMetadata(song: String) {
        // With no connection, the update is silently skipped.
        val c = client ?: return
        Diag.log("metadata", song)
        c.updateMetadata(song)
    }

    fun sentBytes(): Long = bytesSent
}
