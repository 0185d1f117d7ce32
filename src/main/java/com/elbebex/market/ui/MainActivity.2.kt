/*
 * Builds the market's root screen: all screen state lives in remembered Compose holders, a
 * hand-made route stack picks which full screen is drawn, and the callbacks passed to each screen
 * write back into that shared state. Three one-time effects run when the root first composes:
 * device setup plus the favorites fetch, the catalogue load with a demo-data fallback, and a
 * delayed self-update check. Once the catalogue becomes non-empty, refreshUpdates scans installed
 * packages, asks the server for updates and measures cleanable cache, and the home, search and
 * detail screens read these results. Installs go from ticket to download, verification and the
 * system installer, and progress is shown by replacing the current Downloading route.
 */
package com.elbebex.market.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.elbebex.market.AppState
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.DemoData
import com.elbebex.market.data.Device
import com.elbebex.market.data.UpdateInfo
import com.elbebex.market.data.UpdateItem
import com.elbebex.market.download.ApkVerifier
import com.elbebex.market.download.MarketDownloader
import com.elbebex.market.installer.ApkInstaller
import com.elbebex.market.ui.theme.paper
import com.elbebex.market.update.AppUpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // Holds the routes to return to; the current route lives in route.value and is never on the
    // stack.
    val backStack = remember { mutableStateListOf<Route>() }
    // Saves the current route first. For example, Home then Detail then Downloading leaves the
    // stack as [Home, Detail].
    fun push(to: Route) { backStack.add(route.value); route.value = to }
    // Restores the last saved route, or Home when the stack is empty, so back never fails.
    fun pop() { route.value = backStack.removeLastOrNull() ?: Route.Home }
    // Clears history, so pressing back from the target falls through to Home.
    fun goto(to: Route) { backStack.clear(); route.value = to }

    // 联系商店：点击直接跳拨号盘。
    fun callStore() {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call itself.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:00000000000")))
        } catch (_: ActivityNotFoundException) { /* 无拨号器时忽略 */ }
    }

    // A failed fetch is turned into an empty list, so errors show as having no favorites.
    fun refreshFavorites() {
        scope.launch {
            favLoading.value = true
            val list = runCatching { ApiClient.favorites() }.getOrDefault(emptyList())
            favApps.value = list
            favIds.value = list.map { it.id }.toSet()
            favLoading.value = false
        }
    }

    LaunchedEffect(Unit) {
        // A failure in Device.ensure is swallowed, and favorites still load after it.
        runCatching { Device.ensure(context) }
        refreshFavorites()
    }

    LaunchedEffect(Unit) {
        // Runs once when the root enters the composition. On success the server list replaces the
        // empty initial value.
        runCatching { ApiClient.listApps(sort = "rating") }
            .onSuccess { apps.value = it; isLoading.value = false }
            .onFailure {
                // A non-empty fallback list still triggers refreshUpdates through the effect keyed
                // on apps.value.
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
            kotlinx.coroutines.delay(300)
            val info = AppUpdateChecker.check(context, "market-self", 6, strictIdentity = false)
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
                TextButton(onClick = { showAppUpdateDialog.value = null }) {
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

    // 已安装应用扫描 + 更新检测；应用列表加载完成后自动检测一次。
    fun refreshUpdates() {
        // The steps run in order: package scan on IO, then the update check, then the cache size.
        // Each writes its state as soon as it finishes.
        scope.launch {
            // 扫描已安装应用
            val installed = withContext(Dispatchers.IO) { scanInstalled(context, apps.value) }
            installedMap.value = installed
            installedDisplay.value = apps.value.filter { installed.containsKey(it.packageName) }
            // 检测更新
            updateItems.value = runCatching { ApiClient.checkUpdates(installed) }.getOrDefault(emptyList())
            // 计算可清理缓存大小（IO）
            cleanableMB.value = withContext(Dispatchers.IO) { cleanableSizeMB(context) }
        }
    }

    // Reruns whenever the list instance changes; the empty initial list is skipped, so no scan
    // happens before the catalogue arrives.
    LaunchedEffect(apps.value) {
        if (apps.value.isNotEmpty()) refreshUpdates()
    }

    // 全部更新：逐个下载 APK、校验后调起系统安装器，完成后重新检测更新。
    fun updateAll() {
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
            refreshUpdates()
        }
    }

    // 下载安装：取下载凭据→下载→sha256+签名校验→调起系统安装；失败时在下载页显示原因。
    fun startInstall(app: AppItem) {
        scope.launch {
            // Pushing lets back return to the screen that started the install. Later steps assign
            // route.value directly, which replaces the Downloading route without growing the
            // stack.
            push(Route.Downloading(app, "正在获取下载信息", 0))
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

    Surface(modifier = Modifier.fillMaxSize(), color = paper) {
        // Only enabled off Home, so back on Home is left to the system default.
        BackHandler(enabled = route.value !is Route.Home) { pop() }

        // Binding r gives each branch the smart-cast route fields, such as page and app.
        when (val r = route.value) {
            is Route.Home -> HomeScreen(
                apps = apps.value, loading = isLoading.value, loadError = loadError.value,
                installed = installedDisplay.value, updateItems = updateItems.value,
                favorites = favApps.value, favoriteIds = favIds.value,
                favoritesLoading = favLoading.value, onDownloadFavorites = {},
                continueApps = emptyList(),
                cleanableMB = cleanableMB.value,
                onUpdate = { startInstall(it) },
                onUpdateAllItems = { updateAll() },
                updatingAll = updatingAll.value,
                onOpenInstalledApp = { app ->
                    // 交给系统打开该应用
                    runCatching { context.packageManager.getLaunchIntentForPackage(app.packageName)?.let { context.startActivity(it) } }
                },
                onSpeedCleanup = { /* 占位 */ },
                onDetail = { push(Route.Detail(it)) },
                onInstall = { startInstall(it) }, onSearch = { push(Route.Search) },
                onHome = { backStack.clear() },
                onFavorites = { push(Route.Favorites) }, onInstalled = { /* 占位 */ }, onInfoPage = { push(Route.Info(it)) },
                onFeedback = { push(Route.Feedback) }, onProfile = { /* 占位 */ },
            )
            is Route.Favorites -> FavoritesScreen(
                favorites = favApps.value, favoriteIds = favIds.value,
                loading = favLoading.value, onBack = { pop() },
                onDetail = { push(Route.Detail(it)) }, onInstall = { startInstall(it) },
                onToggleFavorite = { license ->
                    // 未知态不假设已收藏，保持现状并提示。
                    when (FavoriteToggleRules.decide(license, favApps.value.any { it.id == license.appId })) {
                        // The favorites screen checks membership through favApps. The list
                        // refreshes only after a successful server call, so a failed add or remove
                        // leaves it unchanged.
                        FavoriteToggleResult.REQUEST_REMOVE -> scope.launch {
                            if (runCatching { ApiClient.removeFavorite(license.appId) }.isSuccess) refreshFavorites()
                        }
                        FavoriteToggleResult.REQUEST_ADD -> scope.launch {
                            if (runCatching { ApiClient.addFavorite(license.appId) }.isSuccess) refreshFavorites()
                        }
                        FavoriteToggleResult.SYNCING -> { /* 正在同步：按钮已停用 */ }
                        // No license triggers a refresh to pull the server's current state.
                        FavoriteToggleResult.NO_LICENSE -> refreshFavorites()
                        // The unknown state only shows a toast and changes no local state.
                        FavoriteToggleResult.KEEP_LOCAL_UNKNOWN ->
                            android.widget.Toast.makeText(context, "网络异常，收藏状态将稍后同步", android.widget.Toast.LENGTH_SHORT).show()
                    }
                },
            )
            is Route.Feedback -> FeedbackScreen(onBack = { pop() }, onHome = { goto(Route.Home) })
            is Route.Info -> InfoScreen(
                page = r.page, onBack = { pop() },
                onHome = { goto(Route.Home) }, onFavorites = { goto(Route.Favorites) },
                onInstalled = { /* 占位 */ }, onFeedback = { goto(Route.Feedback) })
            is Route.Search -> SearchScreen(
                apps = apps.value, updateItems = updateItems.value,
                favoriteIds = favIds.value,
                onBack = { pop() }, onHome = { goto(Route.Home) },
                onFavorites = { goto(Route.Favorites) }, onInstalled = { goto(Route.Home) },
                onFeedback = { goto(Route.Feedback) },
                onCall = { callStore() },
                onDetail = { push(Route.Detail(it)) }, onInstall = { startInstall(it) },
            )
            is Route.Detail -> AppDetailScreen(
                app = r.app, installed = installedMap.value.containsKey(r.app.packageName), installing = false,
                favorite = favIds.value.contains(r.app.id),
                onBack = { pop() },
                onInstall = { startInstall(r.app) },
                onOpen = { runCatching { context.packageManager.getLaunchIntentForPackage(r.app.packageName)?.let { context.startActivity(it) } } },
                onToggleFavorite = { license ->
                    // 未知态不假设已收藏；失败/未知态刷新服务端状态。
                    when (FavoriteToggleRules.decide(license, favIds.value.contains(license.appId))) {
                        // The detail screen checks membership through favIds, but maps each
                        // outcome the same way as the favorites screen.
                        FavoriteToggleResult.REQUEST_REMOVE -> scope.launch {
                            if (runCatching { ApiClient.removeFavorite(license.appId) }.isSuccess) refreshFavorites()
                        }
                        FavoriteToggleResult.REQUEST_ADD -> scope.launch {
                            if (runCatching { ApiClient.addFavorite(license.appId) }.isSuccess) refreshFavorites()
                        }
                        FavoriteToggleResult.SYNCING -> { /* 正在同步：按钮已停用 */ }
                        // A refresh here also updates the favorite flag passed to this detail
                        // screen.
                        FavoriteToggleResult.NO_LICENSE -> refreshFavorites()
                        FavoriteToggleResult.KEEP_LOCAL_UNKNOWN ->
                            android.widget.Toast.makeText(context, "网络异常，收藏状态将稍后同步", android.widget.Toast.LENGTH_SHORT).show()
                    }
                },
            )
            is Route.Downloading -> DownloadingScreen(
                app = r.app, progress = r.progress, speed = "下载通道已打开",
                onCancel = { pop() }, onBack = { pop() },
            )
        }
    }
}
