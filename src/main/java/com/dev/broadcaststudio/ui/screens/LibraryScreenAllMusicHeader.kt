/*
 * Draws the library list's heading inside a lazy item: a count label on the left and a tappable
 * "Scan" text on the right that runs the refresh callback, with 16 dp of space above and 4 dp
 * below. The invoke extension needs a LazyItemScope receiver, so it can only be called inside a
 * lazy item block.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.components.SectionLabel
import com.dev.broadcaststudio.ui.theme.NeonCyan

// Header item above the library list: track count plus a "Scan" action.
internal class LibraryScreenAllMusicHeader(
    private val library: List<Track>,
    private val onRefreshLibrary: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is read from library.size each time this composes, so with 3 tracks the
            // label reads "All music (3)".
            SectionLabel("All music (${library.size})")
            // clickable comes before padding, so the 4 dp padding falls inside the tap area and
            // widens it.
            Text(
                "Scan",
                color = NeonCyan,
                fontSize = 12.sp,
                modifier = Modifier
                    .clickable { onRefreshLibrary() }
                    .padding(4.dp),
            )
        }
        Spacer(Modifier.height(4.dp))
    }
}
