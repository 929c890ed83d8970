/*
 * Applies the noise-suppression toggle through StudioCore.setSystemNoiseSuppress, which saves it
 * and pushes the mixer.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

internal object NoiseSuppressChanged : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        StudioCore.setSystemNoiseSuppress(enabled)
    }
}
