/*
 * Builds the personal "mine" page as a stateless composable. The counts for installed apps,
 * cleanable megabytes and pending updates arrive as plain integers, and every navigation action
 * arrives as a callback, so the caller owns all state and routing. A fixed green header card holds
 * the avatar and three tappable stat cells, and a scrolling list of quick tiles and menu rows sits
 * beneath it. Several callbacks are reached from more than one place, so changing what one does
 * changes every entry that shares it.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
import com.elbebex.market.ui.components.SectionTitle
import com.elbebex.market.ui.theme.cardWhite as CardWhite
import com.elbebex.market.ui.theme.deepGreen as DeepGreen
import com.elbebex.market.ui.theme.ink as Ink
import com.elbebex.market.ui.theme.line as Line
import com.elbebex.market.ui.theme.muted as Muted
import com.elbebex.market.ui.theme.paper as Paper

@Composable
fun MineScreen(
    installed: Int,
    cleanMb: Int,
    updates: Int,
    onOpenInstalled: () -> Unit,
    onOpenUpdates: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenClean: () -> Unit,
    onOpenMigrate: () -> Unit,   // 换机一键迁移（无线Wi-Fi）
    onOpenElder: () -> Unit,     // 关怀模式（长辈版+子女远程协助）
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenLocal: () -> Unit, // 本地离线应用（仅限本地安装的离线包）
) {
    // The header is laid out before the LazyColumn, so the list gets only the height that is left
    // over and scrolls beneath a header that stays put. Swapping their order would let the list
    // take the whole screen.
    Column(Modifier.fillMaxSize().background(Paper), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // 用户头卡
                    Column(Modifier.fillMaxWidth().background(DeepGreen).padding(horizontal = 18.dp, vertical = 22.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A corner radius of 23dp on a 46dp box is half its side, which turns
                            // the box into a circle.
                            Box(Modifier.size(46.dp).background(Color.White.copy(alpha = 0.14f), RoundedCornerShape(23.dp)), contentAlignment = Alignment.Center) {
                                Text("喜", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(12.dp))
                            // Weight 1 takes all the width that the avatar and the settings label
                            // leave over, which pushes the settings label to the right edge.
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text("双喜智能用户", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text("兴国县 · 本地账号", color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp)
                            }
                            // This label is the only place that calls onOpenSettings.
                            Text("设置", color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp, modifier = Modifier.clickable(onClick = onOpenSettings))
                        }
                        Spacer(Modifier.height(18.dp))
                        // Each of the three cells has weight 1, so each gets one third of the row
                        // width no matter how long its number is.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            StatCell("$installed", "已安装", onOpenInstalled, Modifier.weight(1f))
                            // The number is shown unformatted with a unit suffix, so a cleanMb of
                            // 120 becomes "120 MB".
                            StatCell("${cleanMb} MB", "可清理", onOpenClean, Modifier.weight(1f))
                            StatCell("$updates", "待更新", onOpenUpdates, Modifier.weight(1f))
                        }
                    }

                    LazyColumn(Modifier.fillMaxSize()) {
                        // 快捷入口
                        item {
                            Row(Modifier.fillMaxWidth().padding(9.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                // These tiles call the same callbacks as the update, clean and
                                // migrate menu rows below, which gives two routes to each of those
                                // screens.
                                QuickTile("更新", "查看新版本", onOpenUpdates, Modifier.weight(1f))
                                QuickTile("清理", "释放存储空间", onOpenClean, Modifier.weight(1f))
                                QuickTile("换机迁移", "Wi-Fi一键搬家", onOpenMigrate, Modifier.weight(1f))
                            }
                        }
                        // Items render in declaration order, so each SectionTitle heads the menu
                        // rows that follow it until the next title.
                        item { SectionTitle("我的") }
                        item { MenuItem("❤  我的收藏") { onOpenFavorites() } }
                        item { MenuItem("🔔  消息通知") { onOpenMessages() } }
                        item { MenuItem("📦  已安装应用") { onOpenInstalled() } }
                        item { MenuItem("⬆  待更新") { onOpenUpdates() } }
                        item { MenuItem("🧹  存储清理") { onOpenClean() } }
                        item { MenuItem("📲  换机一键迁移（无线Wi-Fi）") { onOpenMigrate() } }
                        item { MenuItem("📴  本地离线应用（仅限本地安装）") { onOpenLocal() } }
                        item { SectionTitle("关怀") }
                        item { MenuItem("👴  关怀模式（长辈版+子女远程协助）") { onOpenElder() } }
                        item { SectionTitle("其他") }
                        item { MenuItem("ℹ  关于") { onOpenAbout() } }
                        // This closing marker and the spacer after it leave room under the last
                        // menu row, so the row does not sit flush with the bottom of the screen.
                        item { Text("— 到底了 —", color = Muted, fontSize = 10.sp, modifier = Modifier.fillMaxWidth().padding(12.dp)) }
                        item { Spacer(Modifier.height(16.dp)) }
                    }
    }
}

@Composable
private fun StatCell(value: String, label: String, onClick: () -> Unit, modifier: Modifier) {
    // The caller's modifier comes first in the chain, so its weight sets the cell width and the
    // whole weighted area, not just the text, responds to taps.
    Column(modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black)
        Text(label, color = Color.White.copy(alpha = 0.55f), fontSize = 9.sp)
    }
}

/**
 * Declared internal rather than private, so other screens in the same module can reuse the tile.
 */
@Composable
internal fun QuickTile(title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier) {
    // The background is applied before clickable and the padding after it, so the whole rounded
    // tile, padding included, is the tap area while the text stays 13dp inside the edge.
    Column(modifier.background(Paper, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(13.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = DeepGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Muted, fontSize = 9.sp)
    }
}

/**
 * One menu row: the whole white row is the tap area, and a hairline below separates it from the
 * next row.
 */
@Composable
private fun MenuItem(title: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(CardWhite).clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text("›", color = Muted, fontSize = 14.sp)
    }
    HorizontalDivider(thickness = 0.5.dp, color = Line)
}
