/*
 * Suspending wrapper that hands the track to ArtworkLoader and returns its bitmap, or null.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.graphics.Bitmap
import com.dev.broadcaststudio.data.Track
import com.dev.broadcaststudio.ui.ArtworkLoader

internal suspend fun loadStudioArt(context: Context, track: Track): Bitmap? =
    ArtworkLoader.load(context, track)
