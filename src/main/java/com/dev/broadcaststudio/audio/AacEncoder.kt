/*
 * AAC-LC through the platform MediaCodec encoder. encode() converts the engine's stereo floats to
 * 16-bit PCM of the configured channel count, queues them and drains every finished frame, which
 * reaches onFrame with a 7-byte ADTS header in front (codec-config buffers are not sent). The
 * output format the codec reports is kept for csdFormat().
 */
package com.dev.broadcaststudio.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.nio.ByteOrder

class AacEncoder(
    private val sampleRate: Int,
    private val channels: Int,
    bitrateBps: Int,
    private val onFrame: (data: ByteArray, size: Int, ptsUs: Long) -> Unit,
) : AudioEncoder {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val info = MediaCodec.BufferInfo()
    @Volatile private var format: MediaFormat? = null
    private var pcm = ShortArray(0)
    private var framesIn = 0L
    private val freqIndex = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        .indexOf(sampleRate)

    init {
        val f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
        f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps)
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AudioEngine.BLOCK * 4)
        try {
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (e: Exception) { codec.release(); throw e }
    }

    override fun encode(pcm: FloatArray, frames: Int) {
        val total = frames * channels
        if (this.pcm.size < total) this.pcm = ShortArray(total)
        toPcm16(pcm, frames, channels, this.pcm)
        var off = 0
        while (off < total) {
            val idx = codec.dequeueInputBuffer(5_000)
            // No free input in time: drop the rest of this block rather than stall the audio thread.
            if (idx < 0) break
            val buf = codec.getInputBuffer(idx) ?: break
            buf.clear()
            val n = minOf(buf.remaining() / 2, total - off)
            buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(this.pcm, off, n)
            buf.position(n * 2)
            val ptsUs = (framesIn + off / channels) * 1_000_000L / sampleRate
            codec.queueInputBuffer(idx, 0, n * 2, ptsUs, 0)
            off += n
            drain()
        }
        framesIn += frames
    }

    private fun drain() {
        while (true) {
            val idx = codec.dequeueOutputBuffer(info, 0)
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { format = codec.outputFormat; continue }
            if (idx < 0) return
            val out = codec.getOutputBuffer(idx)
            if (out != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                val len = info.size + 7
                val frame = ByteArray(len)
                // ADTS: sync, MPEG-4, no CRC; AAC-LC (profile 1); rate index; channel config;
                // 13-bit frame length including this header; buffer fullness 0x7FF; one raw block.
                frame[0] = 0xFF.toByte()
                frame[1] = 0xF1.toByte()
                frame[2] = ((1 shl 6) or (freqIndex shl 2) or (channels shr 2)).toByte()
                frame[3] = (((channels and 3) shl 6) or (len shr 11)).toByte()
                frame[4] = ((len shr 3) and 0xFF).toByte()
                frame[5] = (((len and 7) shl 5) or 0x1F).toByte()
                frame[6] = 0xFC.toByte()
                out.position(info.offset)
                out.get(frame, 7, info.size)
                onFrame(frame, len, info.presentationTimeUs)
            }
            codec.releaseOutputBuffer(idx, false)
        }
    }

    override fun stop() {
        try { codec.stop() } catch (_: Exception) { }
        codec.release()
    }

    override fun csdFormat(): MediaFormat? = format
}
