/*
 * Renders three market screens: a category grid that filters an app list, a ranking list with
 * three tabs, and a static page of ranking rules. Each screen gets its apps and navigation
 * callbacks from the caller and keeps only its own selection in remembered Compose state. Changing
 * that selection causes recomposition, which rebuilds the filtered or sorted list from the
 * passed-in apps. RankScreen's top-bar action calls onOpenRule, which leads to the screen
 * RankRuleScreen draws.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.components.AppRow
import com.elbebex.market.ui.components.NoteBar
import com.elbebex.market.ui.components.TopBar
import com.elbebex.market.ui.theme.brand
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.cream
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.faint
import com.elbebex.market.ui.theme.gold
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.inkSoft
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.paper

@Composable
fun CategoryScreen(apps: List<AppItem>, onBack: () -> Unit, onOpenApp: (AppItem) -> Unit) {
    // The first entry is the value that turns filtering off. Every other entry must equal
    // AppItem.category exactly, so an app whose category is not in this list shows up only under
    // the first entry.
    val cats = listOf("全部", "工具", "生活", "政务", "教育", "医疗", "招聘", "婚恋", "本地服务")
    // The value is kept across recompositions but, because this is remember and not
    // rememberSaveable, it resets to the first entry after a configuration change.
    var sel by remember { mutableStateOf("全部") }
    // Recomputed on every recomposition; filter keeps the order the apps arrive in.
    val filtered = if (sel == "全部") apps else apps.filter { it.category == sel }

    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("分类", onBack)
        Row(
            Modifier.fillMaxWidth().background(paper).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top
        ) { Text("按用途分，不分榜", fontSize = 10.sp, color = muted) }

        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.fillMaxWidth().background(cardWhite)) {
                    // Nine categories give three full rows of three. If a category were added, the
                    // last row would hold fewer cells, and each would grow wider because every
                    // cell has weight 1f.
                    cats.chunked(3).forEach { row ->
                        Row(Modifier.fillMaxWidth()) {
                            row.forEach { c ->
                                Column(
                                    Modifier.weight(1f)
                                        .border(0.5.dp, line)
                                        .clickable { sel = c }
                                        .padding(vertical = 14.dp)
                                        .background(if (c == sel) cream else Color.Transparent),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(c, fontSize = 12.sp, color = if (c == sel) deepGreen else inkSoft)
                                    Spacer(Modifier.height(5.dp))
                                    // The underline box is always laid out, just transparent when
                                    // unselected, so a cell keeps the same height when selected.
                                    Box(
                                        Modifier.width(16.dp).height(2.dp)
                                            .clip(RoundedCornerShape(1.dp))
                                            .background(if (c == sel) gold else Color.Transparent)
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The grid is the first lazy item, so it scrolls away with the list. If no app
            // matches, only the grid and EndDiv remain.
            items(filtered) { a ->
                AppRow(a) { onOpenApp(a) }
            }
            item { EndDiv() }
        }
    }
}

/* ===== 排行榜 ===== */
@Composable
fun RankScreen(
    apps: List<AppItem>,
    onBack: () -> Unit,
    onOpenApp: (AppItem) -> Unit,
    onOpenRule: () -> Unit
) {
    val tabs = listOf("下载榜", "好评榜", "新上线")
    // The index matches positions in tabs: 0 sorts by downloads, 1 by rating, and anything else
    // falls to the reversed list.
    var tab by remember { mutableStateOf(0) }
    val ranked = when (tab) {
        // sortedByDescending is stable, so apps with equal counts or ratings keep their incoming
        // order.
        0 -> apps.sortedByDescending { it.downloadCount }
        1 -> apps.sortedByDescending { it.ratingAvg }
        else -> apps.reversed() // 新上线：以列表顺序近似
    }

    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("排行榜", onBack, rightText = "统计口径", onRight = onOpenRule)
        Row(
            Modifier.fillMaxWidth().background(cardWhite).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            tabs.forEachIndexed { i, t ->
                Column(
                    Modifier.weight(1f).clickable { tab = i },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(t, fontSize = 12.sp,
                        color = if (i == tab) deepGreen else muted,
                        fontWeight = if (i == tab) FontWeight.Bold else FontWeight.Normal)
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.width(18.dp).height(2.dp).background(if (i == tab) gold else Color.Transparent))
                }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = line)

        LazyColumn(Modifier.fillMaxSize()) {
            items(ranked) { a ->
                val rank = ranked.indexOf(a) + 1
                // This lambda only runs for existing elements, so ranked is non-empty here. On tab
                // 0 the first element holds the largest download count.
                val topCount = ranked[0].downloadCount
                Row(
                    Modifier.fillMaxWidth().background(cardWhite).clickable { onOpenApp(a) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Ranks 1 to 3 are drawn in gold, and the bar below uses the same cutoff.
                    Text("$rank", modifier = Modifier.width(32.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        color = if (rank <= 3) gold else faint)
                    AppIcon(a.category, 40, radius = 11)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ink)
                        Text(a.developer, fontSize = 10.sp, color = muted)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        val value = when (tab) {
                            0 -> formatDownloads(a.downloadCount)
                            // One decimal place, so a rating of 4.46 shows as ★ 4.5. The separator
                            // follows the default locale.
                            1 -> "★ ${String.format("%.1f", a.ratingAvg)}"
                            else -> "新上线"
                        }
                        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = ink)
                        // 条宽按下载量占榜首比例画一条细条
                        val frac = if (tab == 0 && topCount > 0) a.downloadCount.toFloat() / topCount else 0.2f
                        Spacer(Modifier.height(4.dp))
                        Box(Modifier.width(40.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(line)) {
                            // The lower clamp keeps small counts visible. An app with 50 of 2000
                            // downloads gives 0.025, which is raised to 0.08, about 3.2dp of the
                            // 40dp track.
                            Box(Modifier.fillMaxWidth(frac.coerceIn(0.08f, 1f)).fillMaxHeight()
                                .background(if (rank <= 3) gold else brand))
                        }
                    }
                }
                // The divider sits inside each lazy item, so it scrolls with its row.
                HorizontalDivider(thickness = 0.5.dp, color = line)
            }
            item { EndDiv() }
        }
    }
}

/* ===== 统计口径（榜单透明） ===== */
@Composable
fun RankRuleScreen(onBack: () -> Unit) {
    // Label and text pairs, drawn in this order. The content is fixed and does not depend on any
    // app data.
    val rules = listOf(
        "统计周期" to "自然日，T+1 更新，跨日不补数",
        "下载量口径" to "安装包完整下载并校验通过才计一次",
        "评分口径" to "仅真实安装用户可评，一机一号一评",
        "刷量处理" to "识别到异常即清零，并暂停该应用 7 天",
        "是否可购买" to "不开放，任何形式的位置售卖都不做",
        "公示" to "榜单口径与调整记录在关于页长期公示"
    )
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("统计口径", onBack)
        Column(Modifier.padding(16.dp)) {
            // Each Pair is destructured into its label k and its text v.
            rules.forEach { (k, v) ->
                Row(
                    Modifier.fillMaxWidth().background(cardWhite).padding(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A fixed label width lines the texts up in one column, and the text takes the
                    // remaining width, wrapping if it is long.
                    Text(k, fontSize = 11.sp, color = muted, modifier = Modifier.width(88.dp))
                    Text(v, fontSize = 12.sp, color = inkSoft, modifier = Modifier.weight(1f))
                }
                HorizontalDivider(thickness = 0.5.dp, color = line)
            }
            Spacer(Modifier.height(14.dp))
            NoteBar("把规则写在前面，比事后解释有用。榜单怎么算，谁都能查。")
        }
    }
}

/** 列表到底的标记，与「我的」页末尾相同. */
@Composable
private fun EndDiv() {
    Text("— 到底了 —", color = muted, fontSize = 10.sp, modifier = Modifier.fillMaxWidth().padding(12.dp))
}

/** Counts from ten thousand up are shown in 万 with one decimal, so 23456 reads "2.3万". */
private fun formatDownloads(n: Long): String = if (n >= 10_000) "%.1f万".format(n / 10_000.0) else n.toString()
