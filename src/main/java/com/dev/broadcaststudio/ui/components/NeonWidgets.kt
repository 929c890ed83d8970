/*
 * The console's shared building blocks: a bordered card, a solid pill button, selectable chips and
 * a row of them, a drop-down select field, a labelled checkbox row, section and screen headings and
 * the on-air dot. They hold no state of their own apart from the select field's open menu; every
 * value comes from the caller and every change goes back through the caller's callback.
 */
package com.dev.broadcaststudio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.ui.theme.AlertRed
import com.dev.broadcaststudio.ui.theme.CardBg
import com.dev.broadcaststudio.ui.theme.CardBgHigh
import com.dev.broadcaststudio.ui.theme.CardBorder
import com.dev.broadcaststudio.ui.theme.NeonCyan
import com.dev.broadcaststudio.ui.theme.TextDim
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary

/** Full-width card with a thin border; its content is laid out as a padded column. */
@Composable
fun NeonCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .background(CardBg, RoundedCornerShape(18.dp))
            .border(1.dp, CardBorder, RoundedCornerShape(18.dp))
            .padding(16.dp),
        content = content,
    )
}

/** A 51dp-tall solid button with centred bold text: [bg] fills it, [fg] colours the text. */
@Composable
fun NeonButton(
    text: String,
    modifier: Modifier = Modifier,
    bg: Color = NeonCyan,
    fg: Color = Color(0xFF04211E),
    onClick: () -> Unit,
) {
    Box(
        modifier
            .height(51.dp)
            .background(bg, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, maxLines = 1)
    }
}

/** A rounded chip; the selected one is tinted with [accent] and outlined in it. */
@Composable
fun PillChip(label: String, selected: Boolean, onClick: () -> Unit, accent: Color = NeonCyan) {
    Box(
        Modifier
            .background(if (selected) accent.copy(alpha = 0.18f) else CardBgHigh, RoundedCornerShape(50))
            .border(1.dp, if (selected) accent else CardBorder, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(label, color = if (selected) accent else TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** One chip per option; the chip equal to [selected] is highlighted and a tap reports its option. */
@Composable
fun ChipRow(options: List<String>, selected: String, onSelected: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        options.forEach { option ->
            PillChip(label = option, selected = option == selected, onClick = { onSelected(option) })
        }
    }
}

/** A labelled field showing [value]; tapping it opens a menu of [options], and a pick goes to [onChange]. */
@Composable
fun SelectField(
    label: String,
    value: String,
    options: List<String>,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, color = TextMuted, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Box {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(CardBgHigh, RoundedCornerShape(12.dp))
                    .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
                    .clickable { expanded = true }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(value, color = TextPrimary, fontSize = 13.sp, maxLines = 1)
                Text("▾", color = TextDim, fontSize = 13.sp)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            expanded = false
                            onChange(option)
                        },
                    )
                }
            }
        }
    }
}

/** A full-width row with a label and a checkbox; tapping anywhere on it flips [checked]. */
@Composable
fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(CardBg, RoundedCornerShape(14.dp))
            .clickable { onChange(!checked) }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            colors = CheckboxDefaults.colors(checkedColor = NeonCyan, checkmarkColor = Color(0xFF04211E)),
        )
    }
}

/** Small uppercase section caption. */
@Composable
fun SectionLabel(text: String) {
    Text(text.uppercase(), color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
}

/** Screen title with a muted subtitle below it. */
@Composable
fun ScreenHeader(title: String, subtitle: String) {
    Column {
        Text(title, color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = TextMuted, fontSize = 12.sp)
    }
}

/** The status dot: red while [onAir], dim otherwise. */
@Composable
fun LiveDot(onAir: Boolean) {
    Dot(if (onAir) AlertRed else TextDim)
}
