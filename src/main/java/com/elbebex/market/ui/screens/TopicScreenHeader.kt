/*
 * Draws the topic page's header as a single lazy-list item. It is a full-width panel with a
 * vertical gradient that stacks the topic's kicker, title and lead text, followed by a byline.
 * Only the topic's text fields and the size of picks are read. The byline count therefore follows
 * however many apps are passed in, and the rest of the header does not change with them.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbebex.market.data.AppItem

internal class TopicScreenHeader(
    private val topic: TopicData,
    private val picks: List<AppItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Padding is applied after background in the chain, so the gradient also fills the padded
        // margin around the text.
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF8C4A2F), Color(0xFF3A1E16))))
                .padding(horizontal = 18.dp, vertical = 24.dp)
        ) {
            // Kicker line: small, bold, widely letter-spaced text in half-transparent white.
            Text(
                topic.kicker,
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 9.sp,
                letterSpacing = 2.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            // Title is the heaviest and largest line, and its line height leaves room when it
            // wraps.
            Text(
                topic.title,
                color = Color.White,
                fontWeight = FontWeight.Black,
                fontSize = 26.sp,
                lineHeight = 34.sp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                topic.lead,
                color = Color.White.copy(alpha = 0.68f),
                fontSize = 11.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(14.dp))
            // Byline: the reading time is fixed text and only the app count varies with
            // picks.size, so three picks render "3 款应用".
            Text(
                "编辑手记 · 12 分钟阅读 · ${picks.size} 款应用",
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 9.sp
            )
        }
    }
}
