/*
 * A no-argument callback that asks StudioCore to save diagnostics, using the context it was built
 * with.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

private class SaveDiagnosticsAction(
    private val context: Context
) : () -> Unit {
    override operator fun invoke() {
        StudioCore.saveDiagnostics(context)
    }
}
