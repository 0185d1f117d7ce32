/*
 * Shows the app search page, driven by the query text q. The query feeds two result sources:
 * server suggestions, fetched after a short pause by the effect below, and a local filter over the
 * apps list passed in. A blank query shows fixed hot words, a notice and a link to local services
 * instead. Otherwise suggestions are listed first, then local hits, with a not-found panel only
 * when both are empty. Navigation goes back through the callbacks: suggestion rows pass only an
 * id, and hit rows pass the whole AppItem.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.components.AppRow
import com.elbebex.market.ui.components.NoteBar
import com.elbebex.market.ui.components.SectionTitle
import com.elbebex.market.ui.components.SettingRow
import com.elbebex.market.ui.components.TopBar
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.inkSoft
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.paper
import com.elbebex.market.ui.theme.sand
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(
    apps: List<AppItem>,
    onBack: () -> Unit,
    onOpenApp: (AppItem) -> Unit,
    onOpenAppById: (String) -> Unit,
    onOpenLocal: () -> Unit
) {
    // 搜索输入
    var q by remember { mutableStateOf("") }
    // 服务端补全（id 与名称），与本地筛选并存
    var suggest by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Because the effect is keyed on q, every keystroke cancels the running coroutine during its
    // delay and starts a new one. Only a query left unchanged for 250 ms reaches
    // ApiClient.suggest, so typing three characters quickly sends one request.
    LaunchedEffect(q) {
        // Whitespace-only text also counts as blank. Clearing at once means no request is made and
        // no old suggestions stay visible after the field is emptied.
        if (q.isBlank()) { suggest = emptyList(); return@LaunchedEffect }
        delay(250)
        // Only the first element of the returned pair is kept. Any thrown failure becomes an empty
        // list, so the page falls back to local hits or the not-found panel; a cancellation by a
        // newer query is passed on and leaves the list alone.
        suggest = runCatching { ApiClient.suggest(q).first }.getOrElse { if (it is CancellationException) throw it; emptyList() }
    }
    // 按名称/简介/分类做关键字匹配（不区分大小写）
    val hits = if (q.isBlank()) emptyList() else apps.filter {
        // The second argument turns on case-insensitive matching. q is not trimmed, so a trailing
        // space must also appear in the field to match.
        it.name.contains(q, true) || it.summary.contains(q, true) || it.category.contains(q, true)
    }
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar(title = "搜索", onBack = onBack)
        // 输入框
        OutlinedTextField(
            value = q,
            onValueChange = { q = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            placeholder = { Text("搜索应用") },
            singleLine = true,
            shape = RoundedCornerShape(22.dp)
        )
        // Both branches add their items to this single lazy list, so the blank-query content and
        // the results share one scroll.
        LazyColumn(Modifier.fillMaxSize()) {
            // 未输入时：显示常搜热词 + 说明 + 本地服务入口
            if (q.isBlank()) item {
                SectionTitle("常搜的")
                // 热词 chip：点击等同于把词填进输入框
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The words are fixed. Tapping one assigns q just as typing would, which
                    // reruns the local filter and restarts the suggestion effect.
                    listOf("婚介", "招聘", "客家话", "政务", "清理").forEach { s ->
                        // 单个热词 chip（带底色与圆角）
                        Text(s, Modifier.background(cardWhite, RoundedCornerShape(14.dp))
                            .clickable { q = s }
                            .padding(horizontal = 13.dp, vertical = 7.dp), color = inkSoft, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // 排名公开承诺提示条
                NoteBar("搜索结果第一条永远是结果本身，没有“广告”标记，也没有付费置顶。")

                Spacer(Modifier.height(18.dp))
                // 没搜索到的兜底引导
                SectionTitle("找不到想要的？")
                // 兜底跳到本地服务页（政务/缴费等无需下载服务）
                SettingRow("兴国本地服务", "政务、缴费、挂号这类，不用下载，点开就用") { onOpenLocal() }
            } else {
                // Until the new effect's delay ends, suggest still holds the list fetched for the
                // previous query.
                if (suggest.isNotEmpty()) {
                    item { SectionTitle("联想") }
                    // Each pair is read as (id, name). The id goes to onOpenAppById, and the name
                    // is used both for the icon and for the label.
                    items(suggest) { s ->
                        Row(
                            Modifier.fillMaxWidth().background(cardWhite).clickable { onOpenAppById(s.first) }
                                .padding(horizontal = 16.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // AppIcon receives the display name string, with size 34 and corner
                            // radius 10.
                            AppIcon(s.second, 34, radius = 10)
                            Spacer(Modifier.width(12.dp))
                            Text(s.second, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            // The weighted spacer takes the leftover width, pushing the arrow to
                            // the row's right edge.
                            Spacer(Modifier.weight(1f))
                            Text("›", color = muted, fontSize = 14.sp)
                        }
                    }
                    item { Spacer(Modifier.height(10.dp)) }
                }
                if (hits.isNotEmpty()) {
                    // The count covers only the locally filtered apps; suggestions are not
                    // included.
                    item { SectionTitle("找到 ${hits.size} 款", "按相关度，不按出价") }
                    items(hits) { a ->
                        AppRow(a, onClick = { onOpenApp(a) })
                    }
                } else if (suggest.isEmpty()) item {
                    // 诚实失败：引导去本地服务页
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The query is shown exactly as typed, with its original case and
                            // spacing.
                            Text("没有找到“$q”", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            Text("平台上确实没有这款应用，不会用相似结果凑数。", color = muted, fontSize = 11.sp)
                            Spacer(Modifier.height(16.dp))
                            Text(
                                "去看本地服务 ›",
                                Modifier.background(sand, RoundedCornerShape(14.dp)).clickable { onOpenLocal() }.padding(horizontal = 14.dp, vertical = 8.dp),
                                color = deepGreen, fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
