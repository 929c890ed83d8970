/*
 * Maps a list index to the content type that contentType gives for the recording there.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.Recording

internal class RecordingContentType(
  private val contentType: Function1<Recording, Any?>,
  private val items: List<Recording>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
