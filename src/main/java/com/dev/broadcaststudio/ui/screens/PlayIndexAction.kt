/*
 * Click callback that asks StudioCore to start playback at one fixed queue position, using the
 * captured context.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context

import com.dev.broadcaststudio.StudioCore

internal class PlayIndexAction(
    val index: Int,
    val context: Context,
) :
    Function0<Unit> {
    override fun invoke() {
        StudioCore.playIndex(
            index = index,
            context = context,
        )
    }
}
