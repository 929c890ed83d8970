/*
 * Content-type function that returns null for every recording, whatever its fields.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.Recording

internal object NoContentType : Function1<Recording, Nothing?> {
  override fun invoke(`it`: Recording): Nothing? = null
}
