/*
 * Records already-encoded AAC frames either into an MP4 through MediaMuxer or, in raw mode, by
 * appending the bytes unchanged to the file. In MP4 mode the muxer is created on the first write
 * that supplies a format, and frames arriving before that are dropped. Call stop to finish the
 * file; it also resets the state.
 */
package com.dev.broadcaststudio.audio

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Writes already-encoded ADTS-AAC frames to a local MP4 without re-encoding (the
 * 7-byte ADTS header is stripped), or appends them unchanged to the file in raw mode.
 */
class Recorder(val outputFile: File, private val raw: Boolean = false) {

    private var muxer: MediaMuxer? = null
    private var trackIndex = -1
    private var started = false
    private var stream: FileOutputStream? = null
    /**
     * Counts the bytes actually handed on: the full frames in raw mode, but only the payloads
     * without the 7-byte header in MP4 mode.
     */
    private var bytesWritten = 0L

    @Throws(IOException::class)
    fun write(frame: ByteArray, size: Int, ptsUs: Long, format: MediaFormat?) {
        if (raw) {
            try {
                (stream ?: FileOutputStream(outputFile, true).also { stream = it })
                    .write(frame, 0, size)
                bytesWritten += size
            } catch (_: Exception) { }
            return
        }
        if (!started) {
            // Without a format the track cannot be added, so the frame is discarded.
            if (format == null) return
            val newMuxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            trackIndex = newMuxer.addTrack(format)
            newMuxer.start()
            muxer = newMuxer
            started = true
        }
        val m = muxer ?: return
        val payloadSize = size - 7
        // Frames of 7 bytes or fewer carry no payload and are skipped.
        if (payloadSize <= 0) return
        try {
            val buf = ByteBuffer.allocateDirect(payloadSize)
            buf.put(frame, 7, payloadSize)
            // The put moved the position to the end, so it is rewound for writeSampleData to read
            // from offset 0.
            buf.position(0)
            val info = MediaCodec.BufferInfo().apply {
                offset = 0; this.size = payloadSize; presentationTimeUs = ptsUs; flags = 0
            }
            m.writeSampleData(trackIndex, buf, info)
            bytesWritten += payloadSize
        } catch (_: Exception) { }
    }

    /** Stops recording and returns the finished file (null if nothing was written). */
    fun stop(): File? {
        try {
            stream?.flush()
            stream?.close()
        } catch (_: Exception) {}
        stream = null
        try { if (started) muxer?.stop() } catch (_: Exception) {}
        try { muxer?.release() } catch (_: Exception) {}
        muxer = null; started = false
        // A missing or empty file yields null, so callers can tell when nothing was recorded.
        return if (outputFile.exists() && outputFile.length() > 0) outputFile else null
    }

    fun bytes() = bytesWritten
    /**
     * This is only ever true in MP4 mode after the muxer has started; raw mode never sets it.
     */
    val isRecording get() = started
}
