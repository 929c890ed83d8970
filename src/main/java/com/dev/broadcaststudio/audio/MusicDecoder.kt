/*
 * Plays a music file on a background thread that takes the first audio track, decodes it with
 * MediaCodec, turns each output buffer into interleaved stereo float, resamples it to the engine
 * rate and writes it into the shared ring. start launches the thread and stop clears running and
 * waits for it, while the loop polls running and paused between steps. Progress, completion and
 * errors reach the callbacks on the decoder thread, and codec and extractor are released when the
 * thread exits.
 */
package com.dev.broadcaststudio.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor

/**
 * Decodes a music file with the platform decoder (MediaCodec), resamples it to the
 * engine rate, and drives it into [ring].
 *
 * Runs on its own thread; it sleeps briefly while the ring is full.
 * [paused] holds decoding (the file position is preserved). Resampling is a small
 * linear interpolator that runs continuously across decoder buffers.
 */
class MusicDecoder(
    private val sampleRate: Int,
    private val ring: FloatRingBuffer,
    private val appContext: Context?,
    private val onEnded: () -> Unit,
    private val onError: (String) -> Unit,
    private val onProgress: (positionMs: Long, durationMs: Long) -> Unit,
) {
    private var thread: Thread? = null
    /**
     * Volatile so stop on another thread is seen by the loop; the decoder thread also clears it
     * when it exits.
     */
    @Volatile private var running = false
    @Volatile var paused = false
    /**
     * Taken from the extractor's sample time, which tracks compressed input fed to the codec
     * rather than audio already written to the ring.
     */
    @Volatile var positionMs = 0L
        private set
    @Volatile var durationMs = 0L
        private set

    fun start(path: String, startMs: Long = 0L) {
        // Set before the thread starts so the loop's first check sees it true.
        running = true
        thread = Thread({ decode(path, startMs) }, "music-decoder").apply { start() }
    }

    fun stop() {
        running = false
        // Waits at most 1200 ms; every wait inside the loop is bounded to tens of milliseconds, so
        // running=false is picked up between steps.
        thread?.join(1200)
        thread = null
    }

    private fun decode(path: String, startMs: Long) {
        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null
        try {
            extractor = MediaExtractor()
            try {
                if (path.startsWith("content://") && appContext != null) {
                    extractor.setDataSource(appContext, Uri.parse(path), null)
                } else {
                    extractor.setDataSource(path)
                }
            } catch (e: Exception) {
                // Any failure is retried as a URI when a Context exists; without one the exception
                // reaches the outer catch and becomes onError.
                if (appContext == null) throw e
                extractor.setDataSource(appContext, Uri.parse(path), null)
            }

            var trackIdx = -1
            var trackFormat: MediaFormat? = null
            var mime = ""
            // Picks the first track whose MIME type starts with audio/, skipping tracks with no
            // MIME entry.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val m = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (m.startsWith("audio/")) {
                    trackIdx = i; trackFormat = f; mime = m; break
                }
            }
            if (trackIdx < 0 || trackFormat == null) {
                onError("This file has no audio track."); return
            }
            extractor.selectTrack(trackIdx)
            if (startMs > 0) extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            if (trackFormat.containsKey(MediaFormat.KEY_DURATION))
                // KEY_DURATION is in microseconds, e.g. 180_000_000 becomes 180000 ms; without the
                // key durationMs stays 0.
                durationMs = trackFormat.getLong(MediaFormat.KEY_DURATION) / 1000L

            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(trackFormat, null, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            val resampler = LinearResampler()
            // Starts as an identity pass, with defaults of stereo PCM16 at the engine rate, until
            // the codec reports its real output format.
            resampler.configure(sampleRate, sampleRate)
            var outChannels = 2
            var sourceRate = sampleRate
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            var inputDone = false
            var outputDone = false
            // Each holds 8192 stereo frames, which caps the frames converted and resampled per
            // decoder buffer.
            val decoded = FloatArray(16384)
            val resampled = FloatArray(16384)

            while (running && !outputDone) {
                // Pausing stops feeding and draining while codec and extractor keep their state,
                // so resuming continues from the same spot.
                if (paused) { Thread.sleep(20); continue }

                // Feed the decoder compressed input.
                if (!inputDone) {
                    // Timeout is 10_000 microseconds (10 ms); a negative index means no input
                    // buffer is free yet and the loop goes on to drain output.
                    val inIdx = codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx)
                        val size = if (inBuf != null) extractor.readSampleData(inBuf, 0) else -1
                        // A negative size means the track is exhausted; an empty end-of-stream
                        // buffer tells the codec, and input is never fed again.
                        if (size < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                // Drain decoded PCM.
                val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                // Channel count, rate and encoding come from the actual output format;
                // reconfiguring also resets the resampler's fractional position, and continue
                // skips the progress callback.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val of = codec.outputFormat
                    outChannels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    sourceRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (of.containsKey(MediaFormat.KEY_PCM_ENCODING))
                        pcmEncoding = of.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    resampler.configure(sourceRate, sampleRate)
                    continue
                } else if (outIdx >= 0) {
                    val outBuf = codec.getOutputBuffer(outIdx)
                    if (outBuf != null && info.size > 0) {
                        // Order must be set before convert creates its short or float view, which
                        // takes the order at creation; position and limit confine the view to this
                        // buffer's valid bytes.
                        outBuf.order(ByteOrder.LITTLE_ENDIAN)
                        outBuf.position(info.offset)
                        outBuf.limit(info.offset + info.size)
                        val srcFrames = convert(outBuf, info.size, outChannels, pcmEncoding, decoded)
                        if (srcFrames > 0) {
                            // Resample into the reusable scratch buffer, then push it into the ring.
                            val produced = resampler.process(decoded, srcFrames, resampled)
                            var written = 0
                            // write returns the frames it accepted; 0 means the ring is full (or
                            // playback is paused), so the thread sleeps 5 ms and retries until all
                            // frames are in or playback is stopped.
                            while (running && written < produced) {
                                val n = if (paused) 0 else ring.write(resampled, written, produced - written)
                                written += n
                                if (n == 0) Thread.sleep(5)
                            }
                        }
                    }
                    // Returned to the codec without rendering, whether or not anything was
                    // written.
                    codec.releaseOutputBuffer(outIdx, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true

                    // sampleTime is -1 once the extractor has no more samples, so only positive
                    // values update positionMs and the last position is kept.
                    val pt = extractor.sampleTime
                    if (pt > 0) {
                        positionMs = pt / 1000L
                    }
                    onProgress(positionMs, durationMs)
                }
            }
            // After end of stream, and only if not stopped, waits out a pause and then for the
            // consumer to empty the ring before onEnded.
            while (running && paused) Thread.sleep(20)
            if (running) {
                // drain what's buffered in the ring, then report ended
                var guard = 0
                // guard counts milliseconds slept, so the wait ends after about 3000 ms even if
                // the ring never empties.
                while (running && ring.framesAvailable() > 0 && guard < 3000) {
                    Thread.sleep(20); guard += 20
                }
                if (running) onEnded()
            }
        } catch (e: Exception) {
            // Errors raised after stop are not reported, since running is already false.
            if (running) onError("Playback failed: ${e.message}")
        } finally {
            // Each release has its own try so one failure does not skip the rest.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { extractor?.release() } catch (_: Exception) {}
            running = false
        }
    }

    /** Convert interleaved PCM16 / PCM-float in [size] bytes into interleaved stereo float. */
    private fun convert(buf: ByteBuffer, size: Int, channels: Int, encoding: Int, out: FloatArray): Int {
        // Returns frames written, capped at half of out's size since each output frame takes two
        // floats.
        val maxFrames = out.size / 2
        var n = 0
        if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            val fb = buf.asFloatBuffer()
            // 4 bytes per sample: e.g. 8192 bytes of stereo float give 8192/4/2 = 1024 frames.
            n = (size / 4 / channels).coerceAtMost(maxFrames)
            var o = 0
            for (i in 0 until n) {
                val l = fb.get(i * channels)
                // Mono is copied to both sides; with more than two channels only the first two of
                // each frame are kept.
                val r = if (channels >= 2) fb.get(i * channels + 1) else l
                out[o++] = l; out[o++] = r
            }
        } else {
            val sb = buf.asShortBuffer()
            n = (size / 2 / channels).coerceAtMost(maxFrames)
            var o = 0
            for (i in 0 until n) {
                // Scaled by 1/32768, so -32768 maps to -1.0 and 32767 to just under 1.0.
                val l = sb.get(i * channels) / 32768f
                val r = if (channels >= 2) sb.get(i * channels + 1) / 32768f else l
                out[o++] = l; out[o++] = r
            }
        }
        return n
    }

    /** Linear-interpolation sample-rate converter that carries fractional state across calls. */
    private class LinearResampler {
        /**
         * step is input frames per output frame; pos is the read position in the current input
         * buffer, kept between calls.
         */
        private var step = 1.0
        private var pos = 0.0
        private var identity = true
        // The previous buffer's last frame, which a pos between -1 and 0 interpolates from.
        private var lastL = 0f
        private var lastR = 0f
        fun configure(inRate: Int, outRate: Int) {
            // E.g. 96000 to 48000 gives step 2.0; 44100 to 48000 gives 0.91875, about 1.09 output
            // frames per input frame.
            step = inRate.toDouble() / outRate
            pos = 0.0
            identity = (inRate == outRate)
        }
        fun process(input: FloatArray, inFrames: Int, output: FloatArray): Int {
            if (inFrames <= 0) return 0
            // Equal rates copy straight through, limited to output's capacity.
            if (identity) {
                val n = minOf(inFrames, output.size / 2)
                System.arraycopy(input, 0, output, 0, n * 2)
                return n
            }
            var o = 0
            val maxOut = output.size / 2
            // Each output blends input frames i and i+1 by pos's fraction; stopping before
            // inFrames - 1 keeps i + 1 in range. With step 2.0 and 1024 input frames, pos runs 0,
            // 2, ..., 1022 for 512 outputs.
            while (pos < inFrames - 1 && o < maxOut) {
                val i = floor(pos).toInt(); val f = (pos - i).toFloat()
                val l0 = if (i < 0) lastL else input[i * 2]; val r0 = if (i < 0) lastR else input[i * 2 + 1]
                output[o * 2]     = l0 + (input[(i + 1) * 2]     - l0) * f
                output[o * 2 + 1] = r0 + (input[(i + 1) * 2 + 1] - r0) * f
                o++; pos += step
            }
            lastL = input[(inFrames - 1) * 2]; lastR = input[(inFrames - 1) * 2 + 1]
            // Makes pos relative to the next buffer: in the step 2.0 example it ends at 1024 and
            // becomes 0; a pos between -1 and 0 blends from lastL/lastR, and below -1 it is clamped.
            pos -= inFrames
            if (pos < -1) pos = -1.0
            return o
        }
    }
}
