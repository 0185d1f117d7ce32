/*
 * Defines a fixed color palette and wraps content in a Material 3 theme whose light scheme maps
 * some of those colors to its roles.
 */
package com.elbebex.market.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val deepGreen = Color(0xFF1B4B43)
val GreenSoft = Color(0xFF2E5347)
val gold = Color(0xFFC09A5B)
val paper = Color(0xFFF4F3EF)
val cardWhite = Color(0xFFFFFFFF)
val ink = Color(0xFF1A1C1A)
val inkSoft = Color(0xFF3A403B)
val muted = Color(0xFF8A8D86)
val line = Color(0xFFE7E5DF)
val rust = Color(0xFFB25B3C)
val sand = Color(0xFFF7F1E3)
val brand = Color(0xFF2F6156)
val cream = Color(0xFFF3EDDD)
val faint = Color(0xFFB9BBB4)

@Composable
fun MarketTheme(content: @Composable () -> Unit) {
    // Unset roles keep lightColorScheme defaults, and palette colors not passed here, such as
    // rust, apply only where referenced directly.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = deepGreen,
            onPrimary = Color.White,
            secondary = gold,
            background = paper,
            surface = cardWhite,
            onSurface = ink
        ),
        content = content
    )
}
