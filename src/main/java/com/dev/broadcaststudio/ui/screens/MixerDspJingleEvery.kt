/*
 * Turns free text into a whole number and passes it, with the context, to
 * StudioCore.setJingleEvery.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import com.dev.broadcaststudio.StudioCore
import kotlin.text.toIntOrNull

internal class MixerDspJingleEvery(private val context: Context) : (String) -> Unit {
    override fun invoke(v: String) {
        // All non-digits are dropped, so "every 12" gives 12 and "-5" gives 5; no digits, or too
        // many to fit an Int, gives 0.
        val n: Int = v.filter(object : Function1<Char, Boolean> {
            override fun invoke(it: Char): Boolean {
                return it.isDigit()
            }
        }).toIntOrNull() ?: 0
        StudioCore.setJingleEvery(context, n)
    }
}
