/*
 * Renders a small cyan label that reads "hide" while the shared Boolean is true and "show" while
 * it is false. Tapping the label inverts that Boolean, which recomposes this label and anything
 * else that reads the state.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.ui.theme.NeonCyan

@Composable
private fun PasswordToggleText(showPassword: MutableState<Boolean>) {
    val text = if (showPassword.value) "hide" else "show"

    Text(
        text = text,
        modifier = Modifier
            .clickable(
                onClick = remember { { showPassword.value = !showPassword.value } }
            )
            .padding(6.dp),
        color = NeonCyan,
        fontSize = 11.sp
    )
}
