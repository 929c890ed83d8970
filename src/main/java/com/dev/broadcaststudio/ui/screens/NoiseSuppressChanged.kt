/*
 * Applies the noise-suppression toggle by writing StudioCore's shared flag first and then calling
 * pushMixer.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

internal object NoiseSuppressChanged : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        StudioCore.systemNoiseSuppress.value = enabled
        StudioCore.pushMixer()
    }
}
