/*
 * Applies the AGC toggle through StudioCore.setSystemAgc, which saves it and pushes the mixer.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

internal object AgcChanged : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        StudioCore.setSystemAgc(enabled)
    }
}
