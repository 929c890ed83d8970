/*
 * Stores the slider value as mic gain before calling pushMixer, so the new gain is in place when
 * the mixer is pushed.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

private object MicGainSlider : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        StudioCore.micGain.value = value
        StudioCore.pushMixer()
    }
}
