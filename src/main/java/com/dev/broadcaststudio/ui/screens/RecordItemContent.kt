/*
 * Draws one row of a lazy list of recordings, taking the recording at index from items and showing
 * a name and size/date column followed by a preview button and an action button. Every row gets
 * the same previewName and previewPlayer states, so the preview handlers and icons of all rows
 * read and write one shared state.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.data.Recording
import com.dev.broadcaststudio.ui.theme.textMuted
import com.dev.broadcaststudio.ui.theme.textPrimary
import java.util.Date

internal class RecordItemContent(
  private val items: List<Recording>,
  private val previewName: MutableState<String?>,
  private val previewPlayer: MutableState<StreamPlayer?>,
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
        Text(rec.name, color = textPrimary, fontSize = 12.sp, maxLines = 1)
        // Date(Long) reads modifiedAt as epoch milliseconds.
        Text(formatSize(rec.sizeBytes) + " · " + recordDate.format(Date(rec.modifiedAt)), color = textMuted, fontSize = 10.sp)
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
          displayName = rec,
          previewName = previewName
        )
      }
      IconButton(
        onClick = ActionClick(
          context = context,
          displayName = rec
        )
      ) 
      {
        ActionIcon()
      }
    }
  }
}
