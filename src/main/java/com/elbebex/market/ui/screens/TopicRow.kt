/*
 * Lays out two fixed editorial topic cards side by side, each opening its topic through the
 * callback with a hard-coded id.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elbebex.market.ui.theme.GreenSoft

@Composable
internal fun TopicRow(onOpenTopic: (String) -> Unit) {
    // Horizontal row of topic cards
    LazyRow(
        modifier = Modifier.padding(top = 4.dp),
        contentPadding = PaddingValues(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // Tapping this card calls onOpenTopic with the literal id "winter"; the id is set here
        // rather than taken from the card's text.
        item { TopicCard("EDITOR'S PICK · 01", "把旧手机交给双喜", "换机、搬迁、清理，一次弄完", Color(0xFF8C4A2F), Color(0xFF3A1E16)) { onOpenTopic("winter") } }
        // This card passes the id "elder".
        item { TopicCard("给爸妈看的 · 02", "大字、少按钮 有人管", "37 位本地老人试出来的版本", GreenSoft, Color(0xFF12312C)) { onOpenTopic("elder") } }
    }
}
