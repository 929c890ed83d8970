/*
 * Turns free text into a whole number and passes it, with the context, to
 * StudioCore.setJingleEvery.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore

internal class JingleEveryInput(private val context: Context) : (String) -> Unit {
    override fun invoke(v: String) {
        // All non-digits are dropped, so "every 12" gives 12 and "-5" gives 5; no digits, or too
        // many to fit an Int, gives 0.
        val n: Int = v.filter(Char::isDigit).toIntOrNull() ?: 0
        StudioCore.setJingleEvery(context, n)
    }
}
