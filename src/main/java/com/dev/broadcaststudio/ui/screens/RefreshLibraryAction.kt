/*
 * Click callback that only forwards to the supplied refresh lambda.
 */
package com.dev.broadcaststudio.ui.screens

internal class RefreshLibraryAction(
    val onRefreshLibrary: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onRefreshLibrary()
    }
}
