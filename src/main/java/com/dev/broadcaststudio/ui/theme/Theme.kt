/*
 * Defines a dark console palette, maps it onto a Material 3 color scheme, and wraps content so
 * screens read these colors through MaterialTheme.colorScheme.
 */
package com.dev.broadcaststudio.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Broadcast Console palette — deep charcoal, on-air amber, comms teal, alert red.
val SignalTeal  = Color(0xFF2FD4C4)
val SignalDeep  = Color(0xFF12A594)
val OnAirAmber  = Color(0xFFFFB020)
val AlertRed    = Color(0xFFFF4D5E)
val AccentViolet= Color(0xFF9B7BFF)
val InkBlack    = Color(0xFF0A0C10)
val CardBg      = Color(0xFF14171D)
val CardBgHigh  = Color(0xFF1B1F27)
val CardBorder  = Color(0xFF262C36)
val GridLine    = Color(0xFF12151B)
val TextPrimary = Color(0xFFEDF1F7)
val TextMuted   = Color(0xFF8D97A6)
val TextDim     = Color(0xFF5B6472)

// Aliases for the palette colors above.
val NeonCyan    = SignalTeal
val NeonPurple  = AccentViolet
val NeonAmber   = OnAirAmber
val NeonRed     = AlertRed
val OnAirRed    = AlertRed
val StudioAmber = OnAirAmber
val StudioBg    = InkBlack
val StudioSurface = CardBg
val StudioSurfaceHigh = CardBgHigh
val StudioText  = TextPrimary
val StudioMuted = TextMuted

/**
 * Built from darkColorScheme, so any role not listed here, such as error, keeps the library's dark
 * default.
 */
private val ConsoleColors: ColorScheme = darkColorScheme(
    primary = SignalTeal,
    onPrimary = Color(0xFF04211E),
    secondary = AccentViolet,
    onSecondary = Color(0xFF180F2E),
    tertiary = OnAirAmber,
    background = InkBlack,
    onBackground = TextPrimary,
    surface = CardBg,
    onSurface = TextPrimary,
    surfaceVariant = CardBgHigh,
    onSurfaceVariant = TextMuted,
    outline = CardBorder,
)

/**
 * Only the color scheme is replaced; typography and shapes keep MaterialTheme defaults.
 */
@Composable
fun RadioStudioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ConsoleColors,
        content = content,
    )
}
