/*
 * Exposes the native MP3 encoder as a singleton: reading available loads mp3jni once and records
 * any failure in loadError, and since the library is loaded only there, available must be read
 * before any external call. A handle from create is passed to encode and flush, which fill a
 * caller's byte array and return the byte count, and is ended with close.
 */
package com.dev.broadcaststudio.audio

/**
 * JNI binding to the native MP3 encoder library `mp3jni`.
 *
 * A handle returned by [create] is released with [close] when it is no longer needed.
 */
object Mp3EncoderNative {
    /**
     * Message of the error raised while loading `mp3jni`, if any. Set by [available] the first
     * time it's accessed.
     */
    @Volatile var loadError: String? = null
        private set

    /** True if the native library loaded and can be used. */
    val available: Boolean by lazy {
        try {
            System.loadLibrary("mp3jni")
            true
        } catch (t: Throwable) {
            // Throwable is caught, so a missing library (an Error, not an Exception) yields false
            // instead of crashing.
            loadError = t.message
            false
        }
    }

    /** Create a native encoder handle. */
    external fun create(inRate: Int, outRate: Int, bitrate: Int, channels: Int, quality: Int): Long

    /**
     * Encode [frames] interleaved 16-bit samples ([pcm]) into [out].
     * Returns the number of bytes written.
     */
    external fun encode(handle: Long, pcm: ShortArray, frames: Int, out: ByteArray): Int

    /** Flush the remaining encoded data into [out]. */
    external fun flush(handle: Long, out: ByteArray): Int

    /** Release the encoder handle. */
    external fun close(handle: Long)
}
