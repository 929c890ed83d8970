/*
 * Pairs a File with a size and timestamp supplied by the caller, while name reads from the file
 * itself.
 */
package com.dev.broadcaststudio.data

import java.io.File

/** A recording file with its size and last-modified time. */
data class Recording(
    val file: File,
    val sizeBytes: Long,
    val modifiedAt: Long,
) {
    val name: String get() = file.name
}
