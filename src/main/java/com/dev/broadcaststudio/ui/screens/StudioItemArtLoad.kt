/*
 * Suspending helper that loads one list item's artwork through ArtworkLoader and returns the
 * bitmap or null.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.graphics.Bitmap
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.ArtworkLoader

private suspend fun loadStudioItemArt(context: Context, item: Track): Bitmap? =
    ArtworkLoader.load(context, item)
