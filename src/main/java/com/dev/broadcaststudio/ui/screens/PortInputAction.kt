/*
 * Text-change callback that strips every non-digit character, so typing "80a0" stores "800" as the
 * port text.
 */
package com.dev.broadcaststudio.ui.screens

private class PortInputAction(
    private val portState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        val digits = it.filter(Char::isDigit)
        portState.value = digits
    }
}
