/*
 * Draws one row of a lazy list of recordings, taking the recording at index from items and showing
 * a name and size/date column followed by a preview button and an action button. Every row gets
 * the same previewName and previewPlayer states, so the preview handlers and icons of all rows
 * read and write one shared state.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Recording
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class RecordItemContent(
  private val items: List<Recording>,
  private val previewName: MutableState<String?>,
  private val previewPlayer: MutableState<MediaPlayer?>,
  private val context: Context,
) {
  /**
   * Being an operator, an instance can be called like a composable function for each list
   * position.
   */
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
    val rec = items[index]
    Row(
      modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically
    )  {
      // Weight 1f gives the text column all width the two buttons leave, keeping the buttons at
      // the row's end.
      Column(Modifier.weight(1f)) {
        Text(rec.name, color = TextPrimary, fontSize = 12.sp, maxLines = 1)
        // Date(Long) reads modifiedAt as epoch milliseconds.
        Text(formatSize(rec.sizeBytes) + " · " + recordDate.format(Date(rec.modifiedAt)), color = TextMuted, fontSize = 10.sp)
      }
      // The preview handler and icon receive the shared state objects themselves, not their
      // current values.
      IconButton(
        onClick = PreviewClick(
          rec = rec,
          previewName = previewName,
          previewPlayer = previewPlayer
        )
      ) 
      {
        PreviewIcon(
          rec = rec,
          previewName = previewName
        )
      }
      IconButton(
        onClick = DeleteRecordingClick(
          context = context,
          rec = rec
        )
      ) 
      {
        DeleteRecordingIcon()
      }
    }
  }
}

/** "2.4 MB" / "830 KB" for the size under each recording's name and the Studio tab's sent figure. */
internal fun formatSize(bytes: Long): String =
  if (bytes >= 1024L * 1024L) "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024.0)) else "${bytes / 1024} KB"

private val recordDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

/**
 * Plays the recording through the shared preview player, or stops it when it is the one playing.
 * Only one recording plays at a time.
 */
private class PreviewClick(
  private val rec: Recording,
  private val previewName: MutableState<String?>,
  private val previewPlayer: MutableState<MediaPlayer?>,
) : () -> Unit {
  override fun invoke() {
    val wasPlaying = previewName.value == rec.name
    stopPreview(previewPlayer, previewName)
    if (wasPlaying) return
    previewPlayer.value = MediaPlayer().apply {
      setDataSource(rec.file.absolutePath)
      setOnCompletionListener { stopPreview(previewPlayer, previewName) }
      prepare()
      start()
    }
    previewName.value = rec.name
  }
}

/** Stop while this recording plays, play otherwise. */
@Composable
private fun PreviewIcon(rec: Recording, previewName: MutableState<String?>) {
  val playing = previewName.value == rec.name
  Icon(
    painterResource(if (playing) R.drawable.ic_stop else R.drawable.ic_play),
    contentDescription = if (playing) "Stop" else "Play",
    tint = TextPrimary,
  )
}

/** Deletes the recording's file; StudioCore then re-reads the list. */
private class DeleteRecordingClick(
  private val context: Context,
  private val rec: Recording,
) : () -> Unit {
  override fun invoke() = StudioCore.deleteRecording(context, rec)
}

@Composable
private fun DeleteRecordingIcon() {
  Icon(painterResource(R.drawable.ic_delete), contentDescription = "Delete", tint = TextMuted)
}
