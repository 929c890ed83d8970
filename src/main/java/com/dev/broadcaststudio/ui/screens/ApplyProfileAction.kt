/*
 * A no-argument callback that applies the profile at the captured index through StudioCore,
 * passing the captured context.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

private class ApplyProfileAction(
    private val context: Context,
    private val index: Int
) : () -> Unit {
    override operator fun invoke() {
        StudioCore.applyProfile(context, index)
    }
}
