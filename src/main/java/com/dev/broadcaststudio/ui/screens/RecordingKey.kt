/*
 * Maps a list index to the key keyFn gives for that recording.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.Recording

internal class RecordingKey(
  private val keyFn: Function1<Recording, Any>,
  private val items: List<Recording>,
) : Function1<Int, Any> {
  /**
   * An index outside items throws.
   */
  override fun invoke(index: Int): Any = keyFn(items[index])
}
