/*
 * Callback that asks StudioCore to reload the recordings, using the supplied context.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class RefreshRecordingsAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        StudioCore.refreshRecordings(context)
    }
}
