/*
 * Wraps a session-limit change as a no-argument callback that passes the held context and minutes
 * to StudioCore when invoked.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

private class SetSessionLimitAction(
    private val context: Context,
    private val minutes: Int
) : () -> Unit {
    override operator fun invoke() {
        StudioCore.setSessionLimit(context, minutes)
    }
}
