/*
 * Defines a fixed color palette and wraps content in a Material 3 theme whose light scheme maps
 * some of those colors to its roles.
 */
package com.elbebex.market.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val DeepGreen = Color(0xFF1B4B43)
val GreenSoft = Color(0xFF2E5347)
val Gold = Color(0xFFC09A5B)
val Paper = Color(0xFFF4F3EF)
val CardWhite = Color(0xFFFFFFFF)
val Ink = Color(0xFF1A1C1A)
val InkSoft = Color(0xFF3A403B)
val Muted = Color(0xFF8A8D86)
val Line = Color(0xFFE7E5DF)
val Rust = Color(0xFFB25B3C)
val Sand = Color(0xFFF7F1E3)

@Composable
fun MarketTheme(content: @Composable () -> Unit) {
    // Unset roles keep lightColorScheme defaults, and palette colors not passed here, such as
    // Rust, apply only where referenced directly.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = DeepGreen,
            onPrimary = Color.White,
            secondary = Gold,
            background = Paper,
            surface = CardWhite,
            onSurface = Ink
        ),
        content = content
    )
}
