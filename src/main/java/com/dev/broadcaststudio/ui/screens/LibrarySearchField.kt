/*
 * Lazy-list item content for the library screen: a single-line search box bound to the search
 * state, followed by 12dp of vertical spacing.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LibrarySearchField(search: MutableState<String>) {
    // remember has no keys, so one handler survives recompositions and keeps writing to the holder
    // it first captured, even if a different search holder is passed later.
    OutlinedTextField(value = search.value, onValueChange = remember {
        LibrarySearchHandler(
            search
        )
    }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Search") }, singleLine = true)
    Spacer(Modifier.height(12.dp))
}
