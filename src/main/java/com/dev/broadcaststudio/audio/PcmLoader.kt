/*
 * Decodes the first audio track of a file path or content URI into interleaved stereo floats at
 * the requested rate. MediaExtractor feeds compressed samples to a MediaCodec decoder in one loop
 * that alternates between queuing input and draining output. Each output buffer is read as
 * little-endian 16-bit shorts scaled into [-1, 1), with mono copied to both channels, until end of
 * stream or the sample cap. The result is resampled only if the decoder's rate differs from the
 * target. Any exception yields null, and the codec and extractor are always released.
 */
package com.dev.broadcaststudio.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder

/**
 * Decodes a short audio file into interleaved *stereo* float PCM at [targetRate],
 * fully in memory. Decoding stops after [MAX_SECONDS] seconds of audio.
 */
object PcmLoader {

    const val MAX_SECONDS = 45

    fun load(context: Context, source: String, targetRate: Int = 44100): FloatArray? {
        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null
        return try {
            extractor = MediaExtractor()
            try {
                // Content URIs need the Context overload; anything else is tried first as a plain
                // path.
                if (source.startsWith("content://")) {
                    extractor.setDataSource(context, Uri.parse(source), null)
                } else {
                    extractor.setDataSource(source)
                }
            } catch (e: Exception) {
                // If the path form throws, the same string is retried as a URI through the
                // Context.
                extractor.setDataSource(context, Uri.parse(source), null)
            }

            var trackIndex = -1
            var mime = ""
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val m = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (m.startsWith("audio/")) {
                    trackIndex = i; mime = m; break
                }
            }
            // A file without any audio track returns null; the finally block still releases the
            // extractor.
            if (trackIndex < 0) return null
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)

            val dec = MediaCodec.createDecoderByType(mime)
            codec = dec
            dec.configure(format, null, null, 0)
            dec.start()

            // The initial capacity holds two seconds of stereo samples at the target rate.
            val out = ArrayList<Float>(targetRate * 4)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            // These defaults hold until the decoder reports INFO_OUTPUT_FORMAT_CHANGED with its
            // real channel count and rate.
            var outChannels = 2
            var outRate = targetRate
            // The cap counts samples at the decoder's rate, before resampling: 44100 × 45 × 2 =
            // 3,969,000 floats, which is about 41 s of a 48 kHz source.
            val maxSamples = targetRate * MAX_SECONDS * 2 // stereo interleaved

            while (!outputDone) {
                if (!inputDone) {
                    val inIdx = dec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val inBuf = dec.getInputBuffer(inIdx)
                        // A negative size means the extractor has no samples left, so an empty
                        // buffer carrying the end-of-stream flag is queued instead.
                        val size = if (inBuf != null) extractor.readSampleData(inBuf, 0) else -1
                        if (size < 0) {
                            dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            dec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIdx = dec.dequeueOutputBuffer(info, 10_000)
                when {
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = dec.outputFormat
                        outChannels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        outRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    }
                    outIdx >= 0 -> {
                        val buf = dec.getOutputBuffer(outIdx)
                        if (buf != null && info.size > 0) {
                            buf.order(ByteOrder.LITTLE_ENDIAN)
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            val sb = buf.asShortBuffer()
                            // Bytes become frames by dividing by 2 bytes per short and then by the
                            // channel count, so 4096 bytes of stereo give 1024 frames.
                            val frames = info.size / 2 / outChannels
                            for (i in 0 until frames) {
                                val l = sb.get(i * outChannels) / 32768f
                                val r = if (outChannels >= 2) sb.get(i * outChannels + 1) / 32768f else l
                                out.add(l); out.add(r)
                                // Hitting the cap stops the frame loop, but the buffer is still
                                // released below.
                                if (out.size >= maxSamples) { outputDone = true; break }
                            }
                        }
                        dec.releaseOutputBuffer(outIdx, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
            }

            val raw = out.toFloatArray()
            // The resampled array is returned as the value of the whole try expression.
            if (outRate == targetRate) raw else resample(raw, outRate, targetRate)
        } catch (e: Exception) {
            null
        } finally {
            try { codec?.stop() } catch (e: Exception) {}
            try { codec?.release() } catch (e: Exception) {}
            try { extractor?.release() } catch (e: Exception) {}
        }
    }

    /** Linear-interpolation resample of interleaved stereo [FloatArray]. */
    private fun resample(input: FloatArray, inRate: Int, outRate: Int): FloatArray {
        val inFrames = input.size / 2
        // The frame count scales by outRate/inRate and is truncated, so 1000 frames from 48000 to
        // 44100 give 918. Output frame 1 then reads source position 1.088, blending frames 1 and 2
        // with weight 0.088, and the upper neighbour is clamped to the last frame.
        val outFrames = (inFrames * (outRate.toDouble() / inRate)).toInt().coerceAtLeast(1)
        val out = FloatArray(outFrames * 2)
        val ratio = outRate.toDouble() / inRate
        for (i in 0 until outFrames) {
            val src = i / ratio
            val i0 = src.toInt().coerceIn(0, inFrames - 1)
            val i1 = (i0 + 1).coerceAtMost(inFrames - 1)
            val f = (src - i0).toFloat()
            out[i * 2] = input[i0 * 2] + (input[i1 * 2] - input[i0 * 2]) * f
            out[i * 2 + 1] = input[i0 * 2 + 1] + (input[i1 * 2 + 1] - input[i0 * 2 + 1]) * f
        }
        return out
    }
}
