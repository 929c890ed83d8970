/*
 * Test helper: runs the main looper (where the app writes its state) until [what] holds, while the
 * app's worker threads do their part; fails with the status line after [timeoutMs].
 */
package com.dev.broadcaststudio

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

fun waitFor(timeoutMs: Long = 20_000, what: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out; status: ${StudioCore.status.value}" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
