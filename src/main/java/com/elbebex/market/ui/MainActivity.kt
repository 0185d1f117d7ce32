/*
 * Shows a splash screen for 800 ms, then replaces it with the market root, both inside the app
 * theme and filling the screen.
 */
package com.elbebex.market.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elbebex.market.AppState
import com.elbebex.market.BuildConfig
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.DemoData
import com.elbebex.market.data.Device
import com.elbebex.market.data.UpdateInfo
import com.elbebex.market.data.UpdateItem
import com.elbebex.market.download.ApkVerifier
import com.elbebex.market.download.MarketDownloader
import com.elbebex.market.installer.ApkInstaller
import com.elbebex.market.ui.theme.MarketTheme
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.gold
import com.elbebex.market.ui.theme.paper
import com.elbebex.market.update.AppUpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var visible by remember { mutableStateOf(true) }
            // Keyed on Unit, so it runs once when the content first composes; clearing the
            // remembered flag then recomposes into the root.
            LaunchedEffect(Unit) { delay(800); visible = false }
            MarketTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    if (visible) { SplashScreen() } else { MarketRoot() }
                }
            }
        }
    }
}

// 启动页：主题底色上的商店名。
@Composable
private fun SplashScreen() {
    Column(
        Modifier.fillMaxSize().background(deepGreen),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("双喜应用市场", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("本地人的应用商店", color = gold, fontSize = 13.sp)
    }
}

/*
 * Builds the market's root screen: all screen state lives in remembered Compose holders, a
 * hand-made route stack picks which full screen is drawn, and the callbacks passed to each screen
 * write back into that shared state. Three one-time effects run when the root first composes:
 * device setup plus the favorites fetch, the catalogue load with a demo-data fallback, and a
 * delayed self-update check. Once the catalogue is non-empty, refreshUpdatesOnce scans installed
 * packages, asks the server for updates and measures cleanable cache, and the home, search and
 * detail screens read these results. Installs go from ticket to download, verification and the
 * system installer, and progress is shown by replacing the current Downloading route.
 */
/**
 * Every callback below closes over the same remembered holders. State therefore survives
 * recomposition but is lost once MarketRoot leaves the composition.
 */
@Composable
private fun MarketRoot() {
    // The composition's Context is used for dialing, scanning packages, downloading, verifying,
    // installing and showing toasts.
    val context = LocalContext.current
    // Coroutines launched from callbacks belong to this composition and are cancelled when
    // MarketRoot leaves it.
    val scope = rememberCoroutineScope()

    // Holds the server list or the demo fallback. Besides being shown, it is the lookup table that
    // maps update items and installed packages back to AppItems.
    val apps = remember { mutableStateOf<List<AppItem>>(emptyList()) }
    // Starts true and is cleared on both the success path and the failure path of the catalogue
    // load.
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // 待提示的自更新信息：非空时弹出升级小弹窗
    val showAppUpdateDialog = remember { mutableStateOf<UpdateInfo?>(null) }
    // 已安装应用快照（包名 -> 版本码），用于更新检测
    val installedMap = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Lists only catalogue apps whose package appears in the scan, so installed packages missing
    // from the catalogue never show here.
    val installedDisplay = remember { mutableStateOf<List<AppItem>>(emptyList()) }
    // Stays empty when checkUpdates throws, so a failed check looks the same as having no updates.
    val updateItems = remember { mutableStateOf<List<UpdateItem>>(emptyList()) }
    // Set for the whole updateAll loop so that a second tap returns early instead of starting a
    // parallel run.
    val updatingAll = remember { mutableStateOf(false) }
    // 可清理缓存（MB）
    val cleanableMB = remember { mutableStateOf(0) }

    // favApps and favIds are always replaced together from one fetched list, so they stay
    // consistent.
    val favApps = remember { mutableStateOf<List<AppItem>>(emptyList()) }
    // A set of ids used for quick membership checks on the search and detail screens.
    val favIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // True until the first refreshFavorites finishes, and true again during each later refresh.
    val favLoading = remember { mutableStateOf(true) }

    // 页面栈：进入详情等页面后可逐级返回。
    val route = remember { mutableStateOf<Route>(Route.Home) }
    // pushRoute's discipline: the stack's last entry is the current route; empty means Home.
    val backStack = remember { mutableStateListOf<Route>() }

    LaunchedEffect(Unit) {
        // A failure in Device.ensure is swallowed, and favorites still load after it.
        runCatching { Device.ensure(context) }
        marketRootRefreshFavorites(scope, favLoading, favApps, favIds)
    }

    LaunchedEffect(Unit) {
        // Runs once when the root enters the composition. On success the server list replaces the
        // empty initial value.
        runCatching { ApiClient.listApps(sort = "rating") }
            .onSuccess { apps.value = it; isLoading.value = false }
            .onFailure {
                // A non-empty fallback list still triggers refreshUpdatesOnce through the effect
                // keyed on apps.value.
                apps.value = DemoData.apps
                loadError.value = "未连接到分发服务（${it.message ?: "网络异常"}），当前为演示数据"
                isLoading.value = false
            }
    }

    // 启动后静默检查自更新，不阻塞首页；用户跳过的版本不再提示。
    LaunchedEffect(Unit) {
        runCatching {
            // The short wait comes first, and every throw inside runCatching is dropped, so a
            // failing check never shows a dialog.
            delay(300)
            val info = AppUpdateChecker.check(context, "market-self", BuildConfig.VERSION_CODE, respectInterval = false)
            // shouldPrompt also receives AppState.skippedVersionCode, which lets a version the
            // user skipped be suppressed.
            if (AppUpdateChecker.shouldPrompt(info, AppState.skippedVersionCode)) showAppUpdateDialog.value = info
        }
    }

    // 升级小弹窗：暂不升级 = 跳过该版本。
    showAppUpdateDialog.value?.let { info ->
        AlertDialog(
            onDismissRequest = { /* 不响应外部关闭，只由按钮关闭 */ },
            confirmButton = {
                TextButton(onClick = { showAppUpdateDialog.value = null; startSelfUpdate(scope, context, info) }) {
                    Text("立即升级")
                }
            },
            dismissButton = {
                TextButton(onClick = { AppState.skippedVersionCode = info.versionCode; showAppUpdateDialog.value = null }) {
                    // This button stores info.versionCode as skipped before closing, so later
                    // checks pass it to shouldPrompt.
                    Text("暂不升级")
                }
            },
            title = { Text("发现新版本 ${info.version}", fontWeight = FontWeight.Bold) },
            text = { Text(info.changelog.ifBlank { "建议更新，以获得最新应用与安全修复。" }) },
        )
    }

    // Reruns whenever the list instance changes; the empty initial list is skipped, so no scan
    // happens before the catalogue arrives.
    LaunchedEffect(apps.value) {
        if (apps.value.isNotEmpty()) refreshUpdatesOnce(scope, context, apps, installedMap, installedDisplay, updateItems, cleanableMB)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = paper) {
        // Only enabled off Home, so back on Home is left to the system default.
        BackHandler(enabled = route.value !is Route.Home) { popRoute(backStack, route) }

        MarketRootContent(scope, context, route, apps, isLoading, loadError, backStack, installedDisplay, cleanableMB, updateItems, favIds, favLoading, favApps, installedMap, updatingAll).invoke()
    }
}

// 联系商店：点击直接跳拨号盘。
fun callStore(context: Context) {
    try {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the
        // call itself.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:00000000000")))
    } catch (_: ActivityNotFoundException) { /* 无拨号器时忽略 */ }
}


// A failed fetch is turned into an empty list, so errors show as having no favorites.
fun marketRootRefreshFavorites(scope: CoroutineScope, favLoading: MutableState<Boolean>, favApps: MutableState<List<AppItem>>, favIds: MutableState<Set<String>>) {
    scope.launch {
        favLoading.value = true
        val list = runCatching { ApiClient.favorites() }.getOrDefault(emptyList())
        favApps.value = list
        favIds.value = list.map { it.id }.toSet()
        favLoading.value = false
    }
}

// 已安装应用扫描 + 更新检测；应用列表加载完成后自动检测一次。
fun marketRootRefreshUpdates(scope: CoroutineScope, context: Context, apps: MutableState<List<AppItem>>, installedMap: MutableState<Map<String, Int>>, installedDisplay: MutableState<List<AppItem>>, updateItems: MutableState<List<UpdateItem>>, cleanableMB: MutableState<Int>) {
    // The steps run in order: package scan on IO, then the update check, then the cache size.
    // Each writes its state as soon as it finishes.
    scope.launch {
        // 扫描已安装应用
        val installed = withContext(Dispatchers.IO) { scanInstalledApps(context, apps) }
        installedMap.value = installed
        installedDisplay.value = apps.value.filter { installed.containsKey(it.packageName) }
        // 检测更新
        updateItems.value = runCatching { ApiClient.checkUpdates(installed) }.getOrDefault(emptyList())
        // 计算可清理缓存大小（IO）
        cleanableMB.value = withContext(Dispatchers.IO) { apkCacheSizeMB(context) }
    }
}

// 全部更新：逐个下载 APK、校验后调起系统安装器，完成后重新检测更新。
fun updateAll(scope: CoroutineScope, updateItems: MutableState<List<UpdateItem>>, updatingAll: MutableState<Boolean>, apps: MutableState<List<AppItem>>, context: Context, installedMap: MutableState<Map<String, Int>>, installedDisplay: MutableState<List<AppItem>>, cleanableMB: MutableState<Int>) {
    // Returns at once when there is nothing to update or a run is already in progress.
    if (updateItems.value.isEmpty() || updatingAll.value) return
    updatingAll.value = true
    scope.launch {
        // Iterates the list read at loop start; later writes to updateItems do not change this
        // pass.
        for (item in updateItems.value) {
            // Items whose appId is not in the catalogue are skipped silently.
            val app = apps.value.firstOrNull { it.id == item.appId } ?: continue
            // Each item has its own runCatching, so a failed ticket, download or verification
            // drops only that item.
            runCatching {
                val t = ApiClient.packageTicket(app.id)
                // The progress callback is ignored, so the bulk update shows no per-file
                // progress.
                val f = MarketDownloader(context).download(t.url, "${app.packageName}-${app.version}.apk", t.sizeBytes, t.ticket) { _, _, _ -> }
                ApkVerifier.verify(context, f, t.sha256, t.signatureSha256)
                if (ApkInstaller.canInstall(context)) {
                    ApkInstaller.install(context, f)
                    delay(5000) // 等待 5 秒再处理下一项
                } else {
                    // Without install permission the settings screen opens, this item is not
                    // installed, and the loop moves on.
                    ApkInstaller.openInstallPermissionSetting(context)
                }
            }
        }
        // The flag is cleared only after every item has been tried, then a fresh scan
        // recomputes updateItems.
        updatingAll.value = false
        refreshUpdatesOnce(scope, context, apps, installedMap, installedDisplay, updateItems, cleanableMB)
    }
}

// 下载安装：取下载凭据→下载→sha256+签名校验→调起系统安装；失败时在下载页显示原因。
fun startInstall(scope: CoroutineScope, context: Context, stack: SnapshotStateList<Route>, route: MutableState<Route>, app: AppItem) {
    scope.launch {
        // Pushing lets back return to the screen that started the install. Later steps assign
        // route.value directly, which replaces the Downloading route without growing the
        // stack.
        pushRoute(stack, route, Route.Downloading(app, "正在获取下载信息", 0))
        try {
            val ticket = ApiClient.packageTicket(app.id)
            // Progress 1 shows activity before the first download callback arrives.
            route.value = Route.Downloading(app, "正在下载", 1)
            // The callback's first argument becomes the displayed percentage while the file
            // downloads.
            val file = MarketDownloader(context).download(
                url = ticket.url,
                fileName = "${app.packageName}-${app.version}.apk",
                expectedBytes = ticket.sizeBytes,
                auth = ticket.ticket,
            ) { pct, _, _ -> route.value = Route.Downloading(app, "正在下载", pct) }
            // Progress 99 marks verification and 100 marks that it passed.
            route.value = Route.Downloading(app, "校验安装包", 99)
            // A throw from verify jumps to the catch, so install is reached only when verify
            // returns normally.
            ApkVerifier.verify(context, file, ticket.sha256, ticket.signatureSha256)
            route.value = Route.Downloading(app, "校验通过，等待确认安装", 100)
            // When the permission is missing, the settings screen opens and the route stays on
            // the 100 message.
            if (ApkInstaller.canInstall(context)) ApkInstaller.install(context, file)
            else ApkInstaller.openInstallPermissionSetting(context)
        } catch (e: Exception) {
            // Every failure, whether ticket, download or verification, ends on the Downloading
            // screen with the exception message and progress 0.
            route.value = Route.Downloading(app, "已中止：${e.message}", 0)
        }
    }
}

// 立即升级：与安装同样的步骤——下载 info.url、校验摘要与签名、交给系统安装器。
fun startSelfUpdate(scope: CoroutineScope, context: Context, info: UpdateInfo) {
    scope.launch {
        runCatching {
            val f = MarketDownloader(context).download(info.url, "${BuildConfig.APPLICATION_ID}-${info.version}.apk", info.sizeBytes, "") { _, _, _ -> }
            ApkVerifier.verify(context, f, info.sha256, info.signatureSha256)
            if (ApkInstaller.canInstall(context)) ApkInstaller.install(context, f)
            else ApkInstaller.openInstallPermissionSetting(context)
        }
    }
}

/** MarketRoot's callbacks under the names the MarketRoot*Click classes call. */
object MarketRootCallbacks {
    // 详情页的安装
    fun installFromDetail(route: Route, scope: CoroutineScope, context: Context, stack: SnapshotStateList<Route>, routeState: MutableState<Route>) =
        startInstall(scope, context, stack, routeState, (route as Route.Detail).app)

    // 详情页的收藏开关
    fun toggleFavoriteFromDetail(route: Route, scope: CoroutineScope, favLoading: MutableState<Boolean>, favApps: MutableState<List<AppItem>>, favIds: MutableState<Set<String>>) {
        val add = (route as Route.Detail).app.id !in favIds.value
        scope.launch { setFavoriteAndRefresh(route, add, scope, favLoading, favApps, favIds) }
    }
}
