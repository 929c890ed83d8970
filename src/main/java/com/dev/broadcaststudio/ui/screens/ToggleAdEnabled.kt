/*
 * Callback that flips the ad-enabled flag by reading StudioCore's current value and saving its
 * negation.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class ToggleAdEnabled(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        StudioCore.setAdEnabled(context, !StudioCore.adEnabled.value)
    }
}
