/*
 * Because the play time is part of the key, repeat plays of one track get different keys; track id
 * 7 played at 1000 yields "h7-1000".
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.HistoryEntry

// Lazy-list key for a history entry: track id plus the time it was played.
internal object HistoryEntryKey : (HistoryEntry) -> String {
    override fun invoke(entry: HistoryEntry): String = "h${entry.track.id}-${entry.playedAt}"
}
