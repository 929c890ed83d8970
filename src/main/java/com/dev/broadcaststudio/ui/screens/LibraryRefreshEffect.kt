/*
 * Suspending wrapper whose only work is to invoke the supplied library refresh callback once.
 */
package com.dev.broadcaststudio.ui.screens

internal suspend fun libraryRefreshEffect(onRefreshLibrary: () -> Unit) {
    onRefreshLibrary()
}
