/*
 * Applies the AGC toggle by writing StudioCore's shared flag first and then calling pushMixer.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

internal object AgcChanged : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        StudioCore.systemAgc.value = enabled
        StudioCore.pushMixer()
    }
}
