/*
 * Disposal result for a Compose DisposableEffect: when the effect leaves composition, it hands the
 * preview player and preview name states to stopPreview.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class LibraryPreviewDisposable(
    private val previewPlayer: MutableState<android.media.MediaPlayer?>,
    private val previewName: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        stopPreview(previewPlayer, previewName)
    }
}

/** Stops and releases the recording preview player, if any, and clears which recording it plays. */
internal fun stopPreview(
    previewPlayer: MutableState<android.media.MediaPlayer?>,
    previewName: MutableState<String?>,
) {
    previewPlayer.value?.release()
    previewPlayer.value = null
    previewName.value = null
}
