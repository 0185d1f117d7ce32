/*
 * Small building blocks shared by the screens: the letter icon, the top bar, section titles, list
 * rows, note bars, tags and the primary button. They hold no state; every tap is passed to the
 * caller's callback, and every colour comes from the theme palette.
 */
package com.elbebex.market.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.inkSoft
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.rust
import com.elbebex.market.ui.theme.sand

/** 应用图标：不加载图片，只画圆角方块和名称的前两个字. */
@Composable
fun AppIcon(app: AppItem, size: Int, radius: Int = 12, bg: Color = deepGreen) {
    AppIcon(app.name, size, bg, radius)
}

/**
 * size and radius are in dp. Only the first two characters of label are drawn, in white, at about a
 * third of the side, so "兴国政务" on a 44dp tile shows "兴国".
 */
@Composable
fun AppIcon(label: String, size: Int, bg: Color = deepGreen, radius: Int = 12) {
    Box(
        Modifier.size(size.dp).background(bg, RoundedCornerShape(radius.dp)),
        contentAlignment = Alignment.Center
    ) { Text(label.take(2), color = Color.White, fontSize = (size * 0.3f).sp, fontWeight = FontWeight.Bold, maxLines = 1) }
}

/** 顶栏：返回、标题，右侧可选一个文字按钮. */
@Composable
fun TopBar(title: String, onBack: () -> Unit, rightText: String? = null, onRight: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("‹", color = ink, fontSize = 20.sp, modifier = Modifier.clickable(onClick = onBack).padding(end = 12.dp))
        // The title takes the leftover width, which pushes the right action to the edge.
        Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1)
        if (rightText != null) {
            Text(rightText, color = deepGreen, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onRight))
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = line)
}

/** 分区标题：标题、可选的灰色标注，右侧可选一个动作. */
@Composable
fun SectionTitle(title: String, tag: String? = null, action: String? = null, onAction: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (tag != null) {
            Spacer(Modifier.width(8.dp))
            Text(tag, color = muted, fontSize = 10.sp)
        }
        Spacer(Modifier.weight(1f))
        if (action != null) {
            Text(action, color = deepGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onAction))
        }
    }
}

/** 提示条：米色底、圆角，一段说明文字. */
@Composable
fun NoteBar(text: String) {
    Text(
        text, color = Color(0xFF6B6250), fontSize = 10.sp, lineHeight = 15.sp,
        modifier = Modifier.fillMaxWidth().background(sand, RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 10.dp)
    )
}

/** 设置式入口行：标题 + 说明，右侧箭头，整行可点. */
@Composable
fun SettingRow(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = muted, fontSize = 10.sp)
        }
        Text("›", color = muted, fontSize = 14.sp)
    }
}

/**
 * One label and value line. The mark is drawn only when ok is given: a green tick for true and a
 * rust cross for false.
 */
@Composable
fun TrustRow(label: String, value: String, ok: Boolean? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = muted, fontSize = 11.sp, modifier = Modifier.width(88.dp))
        Text(value, color = inkSoft, fontSize = 12.sp, modifier = Modifier.weight(1f))
        if (ok != null) {
            Text(if (ok) "✓" else "✕", color = if (ok) deepGreen else rust, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 主按钮：整宽深绿圆角. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().background(deepGreen, RoundedCornerShape(23.dp))
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

/** 小标签：文字与淡底同色. */
@Composable
fun Tag(text: String, color: Color) {
    Text(
        text, color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/** 应用列表行：图标、名称、分类与开发者，整行可点，下方一条细线. */
@Composable
fun AppRow(item: AppItem, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIcon(item, 44, 12)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("${item.category} · ${item.developer} · ${item.sizeText}", color = muted, fontSize = 10.sp, maxLines = 1)
            }
            Text("›", color = muted, fontSize = 14.sp)
        }
        // 72dp is 16 padding plus 44 icon plus 12 spacer, so the line starts under the text.
        HorizontalDivider(Modifier.padding(start = 72.dp), thickness = 0.5.dp, color = line)
    }
}
