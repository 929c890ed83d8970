/*
 * Stateless singleton callback that calls StudioCore.playAdNow each time it is invoked.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.StudioCore

internal object PlayAdNowAction : () -> Unit {
    override fun invoke() {
        StudioCore.playAdNow()
    }
}
