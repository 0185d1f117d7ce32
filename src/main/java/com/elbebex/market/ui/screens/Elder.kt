/*
 * Draws a simplified, large-text home screen in Compose: a header row with an exit link, a
 * greeting block, a two-by-two grid of tappable cards, a full-width call button and a centred
 * footer with store details. It holds no state of its own, so every tap is forwarded to one of the
 * callbacks the caller passes in, and navigation or actions happen outside this code. ElderCard is
 * the shared tile behind all four grid entries.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.paper
import com.elbebex.market.ui.theme.rust
import com.elbebex.market.ui.theme.sand

/**
 * Each callback fires once per tap on its own element: the exit text, one of the four cards, or
 * the coloured call button.
 */
@Composable
fun ElderScreen(
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onInstalled: () -> Unit,
    onUpdates: () -> Unit,
    onClean: () -> Unit,
    onCall: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the label take all leftover width in the row, which pushes the exit
            // text to the right edge.
            Text("示例市场 · 简易版", modifier = Modifier.weight(1f), color = muted, fontSize = 11.sp)
            Text("退出简易版", modifier = Modifier.clickable(onClick = onBack), color = deepGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

        Column(modifier = Modifier.padding(horizontal = 18.dp)) {
            Text("您好，", color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black, lineHeight = 34.sp)
            Text("要办哪件事？", color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black, lineHeight = 34.sp)
            Spacer(Modifier.height(8.dp))
            Text("只有四件事，字大，点一下就成", color = muted, fontSize = 13.sp)
        }

        Spacer(Modifier.height(18.dp))

        Column(modifier = Modifier.padding(horizontal = 18.dp)) {
            // Both cards get weight(1f), so they split the row width equally after the 12dp gap.
            // For example, a 360dp screen minus 36dp of side padding leaves 324dp, and minus 12dp
            // that is 156dp per card.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                ElderCard(title = "找应用", subtitle = "打字或说话都行", onClick = onSearch, modifier = Modifier.weight(1f))
                ElderCard(title = "我的应用", subtitle = "看装了什么", onClick = onInstalled, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                ElderCard(title = "更新", subtitle = "有新版本了", onClick = onUpdates, modifier = Modifier.weight(1f))
                ElderCard(title = "清内存", subtitle = "手机变快", onClick = onClean, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(18.dp))
            // clickable comes before padding, so the tap area covers the whole rounded block,
            // including its 20dp of vertical padding, not just the text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(rust, RoundedCornerShape(16.dp))
                    .clickable(onClick = onCall)
                    .padding(vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("打给店员，让他帮我", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(14.dp))

            // Store address and opening hours
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("门店：示例市中心路100号", color = muted, fontSize = 11.sp)
                Text("每天 9:00—20:00", color = muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * modifier has no default value, so every caller must supply one; the screen passes weight(1f) to
 * size the card inside its row.
 */
@Composable
private fun ElderCard(title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier) {
    // The fixed 150dp height keeps the two cards in a row level even when their subtitles differ
    // in length. Because padding comes after clickable, the whole tile is tappable.
    Column(
        modifier = modifier
            .height(150.dp)
            .background(cardWhite, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 22dp corner radius is half of the 44dp side, so the badge is drawn as a circle.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(sand, RoundedCornerShape(22.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) shows only the title's first character as the badge, and an empty title
            // leaves the badge blank instead of throwing.
            Text(title.take(1), color = deepGreen, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        Text(title, color = ink, fontSize = 21.sp, fontWeight = FontWeight.Black)
        Text(subtitle, color = muted, fontSize = 12.sp)
    }
}
