/*
 * Draws one message card by index: a full-width column holding a title row, an optional body and
 * an optional date, followed by a thin spacer before the next card. Each optional part brings its
 * own spacer above it, so a missing part leaves no extra gap.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.data.Msg
import com.elbebex.market.ui.components.Tag
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.inkSoft
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.rust

internal class MessagesItemContent(private val items: List<Msg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val msg = items[i]
        // Background is applied before padding, so the card color also fills the 16dp inset around
        // the text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardWhite)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val level = msg.level
                // Only warnings and important messages get a tag
                if (level == "warning" || level == "important") {
                    // Only the two matched levels reach here, so anything that is not warning
                    // takes the second label.
                    Tag(text = if (level == "warning") "提醒" else "重要", color = rust)
                    // The gap lives inside the if, so an untagged title starts flush at the left
                    // edge.
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = msg.title,
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            val content = msg.content
            // Content made only of whitespace is skipped along with its spacer.
            if (content.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = content,
                    color = inkSoft,
                    fontSize = 11.sp,
                    lineHeight = 17.sp
                )
            }
            val ts = msg.ts
            // Show only the date part of the timestamp
            if (ts.length >= 10) {
                Spacer(Modifier.height(6.dp))
                // Keeps characters 0 through 9; a ts shorter than ten characters skips this whole
                // block, so substring cannot run past the end.
                Text(
                    text = ts.substring(0, 10),
                    color = muted,
                    fontSize = 9.sp
                )
            }
        }
        // This 1dp spacer sits outside the Column, so it carries no card background and leaves a
        // thin gap between consecutive cards.
        Spacer(Modifier.height(1.dp))
    }
}
