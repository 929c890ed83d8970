/*
 * Adds one lazy-list item to the library list. The item holds a 16dp spacer above a NeonCard whose
 * body is AdScheduleCardContent, which receives the context, the ad list and the picker launcher.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dev.broadcaststudio.ui.components.NeonCard

internal fun LazyListScope.LibraryAdsItem(
    context: Context,
    ads: List<String>,
    adPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // The spacer and the card share one item, so the gap scrolls with the card and is never shown
    // without it.
    item {
        Spacer(Modifier.height(16.dp))
        NeonCard { with(AdScheduleCardContent(context, ads, adPicker)) { invoke() } }
    }
}
