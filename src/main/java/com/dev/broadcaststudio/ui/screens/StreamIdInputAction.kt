/*
 * Text-change callback that keeps only digit characters, so typing "12-3" stores "123" as the
 * stream id.
 */
package com.dev.broadcaststudio.ui.screens

private class StreamIdInputAction(
    private val streamIdState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        val digits = it.filter(Char::isDigit)
        streamIdState.value = digits
    }
}
