/*
 * The "mine" tool pages: installed apps, updates, clean, settings, about, local services, one
 * service page and Wi-Fi migration. Lists and callbacks come from MarketRootContent; local state
 * is only what a page shows after its own action.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.BuildConfig
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.Device
import com.elbebex.market.data.InstalledApps
import com.elbebex.market.data.UpdateItem
import com.elbebex.market.ui.apkCacheSizeMB
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.components.NoteBar
import com.elbebex.market.ui.components.PrimaryButton
import com.elbebex.market.ui.components.SectionTitle
import com.elbebex.market.ui.components.SettingRow
import com.elbebex.market.ui.components.TopBar
import com.elbebex.market.ui.components.TrustRow
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.inkSoft
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.paper
import com.elbebex.market.ui.theme.rust
import com.elbebex.market.ui.theme.sand
import kotlinx.coroutines.launch
import java.io.File

/* ===== 已安装应用 ===== */
@Composable
fun InstalledScreen(apps: List<AppItem>, onBack: () -> Unit, onOpen: (AppItem) -> Unit, onLaunch: (AppItem) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("已安装应用", onBack)
        if (apps.isEmpty()) ToolsEmpty("没有已安装的商店应用", "从本商店安装的应用会列在这里。")
        else LazyColumn(Modifier.fillMaxSize()) {
            item { SectionTitle("本机已装", tag = "${apps.size} 个") }
            items(apps) { a ->
                Row(Modifier.fillMaxWidth().background(cardWhite).clickable { onOpen(a) }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(a, 42, 11)
                    Spacer(Modifier.width(11.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text("v${a.version} · ${a.sizeText}", color = muted, fontSize = 10.sp)
                    }
                    ToolsPill("打开", sand, deepGreen) { onLaunch(a) }
                    Spacer(Modifier.width(8.dp))
                    // 卸载只把请求交给系统，确认框由系统弹出
                    ToolsPill("卸载", paper, rust) { InstalledApps.uninstall(context, a.packageName) }
                }
                HorizontalDivider(Modifier.padding(start = 69.dp), thickness = 0.5.dp, color = line)
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/* ===== 应用更新 ===== */
@Composable
fun UpdatesScreen(
    updates: List<UpdateItem>,
    allApps: List<AppItem>,
    updatingAll: Boolean,
    onBack: () -> Unit,
    onOpen: (AppItem) -> Unit,
    onUpdateAll: () -> Unit,
) {
    // 全部更新 is always drawn, disabled while busy or when nothing is listed.
    val canAll = !updatingAll && updates.isNotEmpty()
    // One instance draws every row; its 更新 only fires when an app matched.
    val row = UpdatesItemContent(updates, allApps, updatingAll) { app -> app?.let(onOpen) }
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("应用更新", onBack)
        Row(Modifier.fillMaxWidth().background(cardWhite).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (updatingAll) "正在逐个更新…" else "${updates.size} 个应用可更新", Modifier.weight(1f), color = inkSoft, fontSize = 12.sp)
            ToolsPill("全部更新", if (canAll) deepGreen else line, if (canAll) Color.White else muted, canAll, onUpdateAll)
        }
        HorizontalDivider(thickness = 0.5.dp, color = line)
        if (updates.isEmpty()) ToolsEmpty("暂无可更新的应用", "已装应用都是最新版本。")
        else LazyColumn(Modifier.fillMaxSize()) {
            items(updates.size) { i -> row(this, i) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/* ===== 存储清理 ===== */
@Composable
fun CleanScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var mb by remember { mutableIntStateOf(apkCacheSizeMB(context)) }
    var cleaned by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("存储清理", onBack)
        Column(Modifier.padding(16.dp)) {
            Column(Modifier.fillMaxWidth().background(cardWhite, RoundedCornerShape(12.dp)).padding(18.dp)) {
                Text("已下载的安装包", color = muted, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Text("$mb MB", color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(6.dp))
                Text("只删本商店下载的安装包，不影响已装应用和个人文件。", color = inkSoft, fontSize = 11.sp)
            }
            Spacer(Modifier.height(16.dp))
            PrimaryButton("清理安装包") {
                // 与 apkCacheSizeMB 量的是同一个目录
                File(context.getExternalFilesDir(null), "apk").listFiles()?.forEach { it.deleteRecursively() }
                mb = apkCacheSizeMB(context)
                cleaned = true
            }
            if (cleaned) Text("已清理，安装包现占用 $mb MB", Modifier.padding(top = 12.dp), color = deepGreen, fontSize = 12.sp)
        }
    }
}

/* ===== 设置 ===== */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val deviceId = remember { InstalledApps.deviceId(context) }
    var forgotten by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("设置", onBack)
        SectionTitle("本机身份")
        TrustRow("昵称", Device.nickname)
        TrustRow("设备编号", deviceId)
        Spacer(Modifier.height(14.dp))
        // forget 只清令牌，下次启动 Device.ensure 会重新注册
        SettingRow("遗忘本机身份", "清除本机令牌，下次启动重新注册") { Device.forget(context); forgotten = true }
        Spacer(Modifier.height(14.dp))
        Column(Modifier.padding(horizontal = 16.dp)) {
            NoteBar(if (forgotten) "已遗忘本机身份，下次启动会重新注册。" else "不要求手机号登录，本机身份只用于评价和收藏。")
        }
    }
}

/* ===== 关于 ===== */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("关于", onBack)
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth().background(cardWhite, RoundedCornerShape(12.dp)).padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon("喜", 52, radius = 14)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("双喜应用市场", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）", color = muted, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            PrimaryButton("检查更新") {
                if (!checking) {
                    checking = true
                    scope.launch {
                        // 手动检测：null 为已是最新，连不上或接口出错为检查失败
                        result = runCatching { ApiClient.checkUpdate("market-self", BuildConfig.VERSION_CODE) }
                            .fold({ info -> if (info != null) "发现新版本 ${info.version}" else "已是最新版本" }, { "检查失败，检查网络后重试" })
                        checking = false
                    }
                }
            }
            (if (checking) "正在检查…" else result)?.let { Text(it, Modifier.padding(top = 10.dp), color = deepGreen, fontSize = 12.sp) }
        }
        SectionTitle("榜单公示")
        Column(Modifier.padding(horizontal = 16.dp)) {
            NoteBar("榜单统计口径与调整记录在本页长期公示：下载须完整校验才计数，评分仅限真实安装用户，位置不卖。")
        }
    }
}

/* ===== 本地服务（免下载） ===== */
private val localServices = listOf(
    "政务办事" to "社保、医保、户籍查询，在线办理",
    "生活缴费" to "水费、电费、燃气费",
    "预约挂号" to "县人民医院、中医院门诊号源",
    "公交出行" to "县城公交班次与到站",
    "便民电话" to "供水、供电、燃气报修",
)

@Composable
fun LocalScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("兴国本地服务", onBack)
        SectionTitle("不用下载，点开就用")
        localServices.forEach { (name, desc) -> SettingRow(name, desc) { onOpen(name) } }
        Spacer(Modifier.height(14.dp))
        Column(Modifier.padding(horizontal = 16.dp)) {
            NoteBar("本地服务由县里相关部门提供，市场只做入口，不收集办事信息。")
        }
    }
}

/* ===== 单个本地服务页（固定内容） ===== */
@Composable
fun MiniScreen(name: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar(name, onBack)
        Column(Modifier.padding(16.dp)) {
            TrustRow("提供方", "兴国县相关部门（本地接入）")
            TrustRow("使用方式", "无需下载安装，页面内直接办理")
            TrustRow("个人信息", "只在办理时提交给提供方，市场不留存")
            Spacer(Modifier.height(14.dp))
            NoteBar("轻应用页面，用完即走，不占手机空间。")
        }
    }
}

/* ===== 换机一键迁移（无线 Wi-Fi） ===== */
@Composable
fun MigrateScreen(onBack: () -> Unit) {
    val steps = listOf(
        "第一步" to "新旧两台手机连上同一个 Wi-Fi",
        "第二步" to "旧手机：我的 → 换机一键迁移 → 发送清单",
        "第三步" to "新手机打开双喜应用市场，扫旧手机上的二维码",
        "第四步" to "确认清单，新手机自动下载安装",
    )
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("换机一键迁移", onBack)
        Column(Modifier.padding(16.dp)) {
            steps.forEach { (k, v) -> TrustRow(k, v) }
            Spacer(Modifier.height(14.dp))
            NoteBar("只在局域网内传应用清单，不经云端；照片、通讯录不在迁移范围。")
        }
    }
}

// 小圆角按钮；enabled = false 时不可点
@Composable
private fun ToolsPill(text: String, bg: Color, fg: Color, enabled: Boolean = true, onClick: () -> Unit) {
    Text(text, Modifier.background(bg, RoundedCornerShape(14.dp)).clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 13.dp, vertical = 6.dp), color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ToolsEmpty(title: String, hint: String) {
    Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(hint, color = muted, fontSize = 11.sp)
        }
    }
}
