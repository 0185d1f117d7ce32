/*
 * Four Compose screens read AppItem data and take callbacks for going back and opening apps, so
 * the caller owns navigation. TopicScreen looks up a topic id in the fixed TOPICS table and
 * matches that topic's app ids against the app list it is given. DeveloperScreen filters the full
 * list down to one developer's apps. CompareScreen builds a fixed two-column table from a single
 * app, and the suspect column is mostly constants. ReportScreen keeps its chosen reason and its
 * submitted flag in remembered local state only.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.components.NoteBar
import com.elbebex.market.ui.components.PrimaryButton
import com.elbebex.market.ui.components.SectionTitle
import com.elbebex.market.ui.components.TopBar
import com.elbebex.market.ui.components.TrustRow
import com.elbebex.market.ui.theme.cardWhite as CardWhite
import com.elbebex.market.ui.theme.deepGreen as DeepGreen
import com.elbebex.market.ui.theme.GreenSoft
import com.elbebex.market.ui.theme.ink as Ink
import com.elbebex.market.ui.theme.muted as Muted
import com.elbebex.market.ui.theme.paper as Paper
import com.elbebex.market.ui.theme.rust as Rust
import com.elbebex.market.ui.theme.sand as Sand

// 专题页、同名对比、举报与开发者页
private val TOPICS = listOf(
    TopicData("winter", "EDITOR'S PICK · 第 01 期", "把旧手机交给双喜",
        "换机不难，难的是没人帮你把微信、相片、通讯录搬过去。这一期只讲一件事：一次搬完。",
        listOf("hunjie", "shuomei", "kejia")),
    TopicData("elder", "给爸妈看的 · 第 02 期", "大字、少按钮 有人管", "37 位本地老人试出来的版本。字调到最大不是关键，关键是每一步都有一个人能问。",
        listOf("kejia", "hunjie", "haoping")),
    TopicData("work", "本地谋生 · 第 03 期", "在兴国找活干", "招聘信息不该只有大城市的。这一期选的都是本地能上班的岗位。",
        listOf("qianlima", "haoping", "hunjie")),
)

@Composable
fun TopicScreen(topicId: String, apps: List<AppItem>, onBack: () -> Unit, onOpenApp: (AppItem) -> Unit) {
    // An unknown id falls back to the first topic, so an id such as "spring" shows the "winter"
    // issue. TOPICS has three entries, so index 0 always exists.
    val topic = TOPICS.firstOrNull { it.id == topicId } ?: TOPICS[0]
    // The result keeps the order of the topic's appIds and silently drops any id not found in
    // apps. If two of a topic's three ids are missing, the section title below reads "1 款". If
    // apps holds duplicate ids, the first match wins.
    val list = topic.appIds.mapNotNull { id -> apps.firstOrNull { it.id == id } }
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("专题", onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                // The padding before background insets the green card from the screen edges, and
                // the padding after it spaces the text inside the card. Swapping them would change
                // the layout.
                Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                    .background(DeepGreen, RoundedCornerShape(10.dp)).padding(20.dp)) {
                    Text(topic.kicker, color = Color(0xFFB8D8D0), fontSize = 9.sp, letterSpacing = 1.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(topic.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, lineHeight = 23.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(topic.lead, color = Color(0xFFC9DFD8), fontSize = 10.sp, lineHeight = 16.sp)
                }
                // The count comes from the filtered list, not from the topic's id list, so it
                // matches the number of rows actually shown.
                SectionTitle("收录应用", "${list.size} 款")
            }
            item { Spacer(Modifier.height(4.dp)) }
            // clickable comes before the padding and background in the chain, so the whole row
            // responds to taps, including the outer 12dp margin around the white card.
            items(list) { a ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenApp(a) }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .background(CardWhite, RoundedCornerShape(10.dp)).padding(11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon label is the first two characters of the name. A one-character name
                    // gives a one-character label.
                    AppIcon(a.name.take(2), 38, GreenSoft)
                    Spacer(Modifier.width(11.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.name, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(a.developer, color = Muted, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
            item { Spacer(Modifier.height(18.dp)) }
        }
    }
}

/** 同名应用对比：官方版与疑似仿冒版逐项对照 */
@Composable
fun CompareScreen(app: AppItem, onBack: () -> Unit) {
    // Each entry pairs a row label with a list of two values, official first and suspect second,
    // and the rows below read them by index. The suspect package name drops the last dot segment
    // and appends ".similar", so "com.a.b" becomes "com.a.similar". A name with no dot becomes
    // just ".similar".
    val rows = listOf(
        "开发者" to listOf(app.developer, "示例开发者（未核验）"),
        "包名" to listOf(app.packageName, app.packageName.split(".").dropLast(1).joinToString(".") + ".similar"),
        "备案号" to listOf(if (app.beianNo.isBlank()) "无" else app.beianNo, "无"),
        "签名指纹" to listOf("与平台登记值一致", "不一致，包已被替换"),
        "权限数量" to listOf("${app.permissions.size} 项", "9 项"),
        "上架时间" to listOf("2025-11-02", "2025-12-01"),
    )
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("同名对比", onBack)
        Column(Modifier.padding(16.dp)) {
            Text(app.name, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Text("市面上叫这个名字的不止一个。看三项就能分辨：谁开发的、谁签的、备没备案。",
                color = Muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp, bottom = 14.dp))
            // 表头
            Row(Modifier.fillMaxWidth().background(DeepGreen, RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .padding(vertical = 9.dp)) {
                // The weights 0.9, 1.05 and 1.05 are repeated in the data rows so the columns line
                // up. Changing them in one place misaligns the table.
                Text("对比项", color = Color.White, fontSize = 10.sp, modifier = Modifier.weight(0.9f).padding(start = 12.dp))
                Text("官方版", color = Color.White, fontSize = 10.sp, modifier = Modifier.weight(1.05f))
                Text("疑似仿冒", color = Color.White, fontSize = 10.sp, modifier = Modifier.weight(1.05f))
            }
            // Each pair is destructured into its label and values. v must have at least two
            // entries, because index 1 is read unconditionally.
            rows.forEach { (k, v) ->
                Row(Modifier.fillMaxWidth().background(CardWhite).padding(vertical = 11.dp)) {
                    Text(k, color = Muted, fontSize = 10.sp, modifier = Modifier.weight(0.9f).padding(start = 12.dp))
                    Text(v[0], color = Ink, fontSize = 10.sp, modifier = Modifier.weight(1.05f))
                    // The suspect value is drawn in Rust to set it apart from the official value
                    // in Ink.
                    Text(v[1], color = Rust, fontSize = 10.sp, modifier = Modifier.weight(1.05f))
                }
            }
            Spacer(Modifier.height(14.dp))
            NoteBar("最关键的其实是签名。名字可以重名，包名可以仿，签名换不了——换了就是另一个包。")
            Spacer(Modifier.height(10.dp))
            PrimaryButton("返回应用页") { onBack() }
        }
    }
}

@Composable
fun ReportScreen(app: AppItem, onBack: () -> Unit) {
    val reasons = listOf("山寨仿冒", "诱导付费", "权限越界", "内容违规", "无法安装")
    // An empty string means nothing is picked, because it equals none of the reasons. Both flags
    // live only as long as this screen stays in composition.
    var picked by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("举报", onBack)
        Column(Modifier.padding(16.dp)) {
            Text(app.name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("举报后 48 小时内给结论，结果会回到这个应用的详情页。",
                color = Muted, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp, bottom = 16.dp))
            // Every row compares picked with its own reason in three places: the row background,
            // the marker fill and the check mark. Tapping a row replaces the previous choice, so
            // at most one row is highlighted.
            reasons.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .background(if (picked == r) Sand else CardWhite, RoundedCornerShape(10.dp))
                        .clickable { picked = r }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 选中标记
                    Box(
                        Modifier.size(16.dp)
                            .background(if (picked == r) DeepGreen else Color.Transparent, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (picked == r) {
                            Text("✓", color = Color.White, fontSize = 9.sp)
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(r, color = Ink, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            // Pressing the button only sets submitted, which changes the label and reveals the
            // note below. Pressing it again sets the same value. The picked reason is not passed
            // anywhere from this screen.
            PrimaryButton(if (submitted) "已提交，等结论" else "提交举报") { submitted = true }
            if (submitted) {
                Spacer(Modifier.height(12.dp))
                NoteBar("编号会在历史举报里可查。重复举报同一问题不会重复计数，但会加速处理。")
            }
        }
    }
}

@Composable
fun DeveloperScreen(app: AppItem, all: List<AppItem>, onBack: () -> Unit, onOpenApp: (AppItem) -> Unit) {
    // Apps match on exact string equality of developer. The current app is included if it appears
    // in all, and this count feeds both the info card and the section title.
    val mine = all.filter { it.developer == app.developer }
    Column(Modifier.fillMaxSize().background(Paper)) {
        TopBar("开发者", onBack)
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(app.developer.take(2), 52, GreenSoft, 14)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(app.developer, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The single developerVerified flag chooses both the status text and its
                    // colour, green for verified and Rust otherwise.
                    Text(if (app.developerVerified) "实名已核验 · 信用等级 A" else "未完成实名核验",
                        color = if (app.developerVerified) Color(0xFF4A8E6E) else Rust, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            Column(Modifier.fillMaxWidth().background(CardWhite, RoundedCornerShape(12.dp)).padding(14.dp)) {
                TrustRow("主体名称", app.developer)
                TrustRow("统一社会信用代码",
                    if (app.developerVerified) "已核验（脱敏展示）" else "未提交", app.developerVerified)
                TrustRow("上架应用", "${mine.size} 款")
                TrustRow("违规记录", "无", true)
            }
        }
        // The section title and the list sit in the outer column, outside the 16dp padded block,
        // so they do not take that block's padding.
        SectionTitle("这个开发者的应用", "${mine.size} 款")
        // weight(1f) gives the list the height left over below the fixed header, so only the list
        // scrolls.
        LazyColumn(Modifier.weight(1f)) {
            items(mine) { a ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenApp(a) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppIcon(a.name.take(2), 38, GreenSoft)
                    Spacer(Modifier.width(11.dp))
                    Text(a.name, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
