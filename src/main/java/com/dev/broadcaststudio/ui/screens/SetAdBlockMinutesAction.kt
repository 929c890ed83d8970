/*
 * Callback that passes a minutes value, fixed when the object is built, to
 * StudioCore.setAdBlockMinutes on each click.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class SetAdBlockMinutesAction(
    private val context: Context,
    private val minutes: Int,
) : () -> Unit {
    override fun invoke() {
        StudioCore.setAdBlockMinutes(context, minutes)
    }
}
