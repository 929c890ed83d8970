/*
 * Fills a produced-state value with the artwork of the current track for the studio screen.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.dev.broadcaststudio.data.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<Bitmap?>.produceStudioArt(context: Context, track: Track?) {
  // A null track sets null at once with no load. Otherwise loading runs on the IO dispatcher, and
  // the result is assigned back.
  value = if (track == null) null else withContext(Dispatchers.IO) { loadStudioArt(context, track) }
}
