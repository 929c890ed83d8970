/*
 * Callback that passes a captured pair of strings to StudioCore.setAdWindow, with the first
 * element as the first argument and the second as the second.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class SetAdWindowAction(
    private val context: Context,
    private val range: Pair<String, String>,
) : () -> Unit {
    override fun invoke() {
        StudioCore.setAdWindow(context, range.first, range.second)
    }
}
