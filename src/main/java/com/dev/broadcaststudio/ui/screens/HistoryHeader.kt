/*
 * Draws the heading for the history section of a lazy list: a 16 dp gap, a label showing the
 * number of entries, then a 6 dp gap before the entries. It must be invoked with a LazyItemScope
 * receiver.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dev.broadcaststudio.data.HistoryEntry
import com.dev.broadcaststudio.ui.components.SectionLabel

internal class HistoryHeader(
    private val history: List<HistoryEntry>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(16.dp))
        SectionLabel("History (${history.size})")
        Spacer(Modifier.height(6.dp))
    }
}
