/*
 * Renders the market app's main screen: a Compose column whose upper area shows the one screen
 * picked by the current route, with a bottom tab bar only on the three root routes. Navigation
 * state lives in the caller's routeState and stack. Screen callbacks call pushRoute to go forward
 * or popRoute to go back, and the changed route recomposes invoke to show the new screen. Data
 * such as apps, installed apps, updates and favorites is read from the shared states during
 * composition and passed down. Background work is launched in the supplied scope.
 */
package com.elbebex.market.ui

import android.content.Context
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.InstalledApps
import com.elbebex.market.data.UpdateItem
import com.elbebex.market.ui.screens.CategoryScreen
import com.elbebex.market.ui.screens.CompareScreen
import com.elbebex.market.ui.screens.DetailScreen
import com.elbebex.market.ui.screens.DeveloperScreen
import com.elbebex.market.ui.screens.DownloadScreen
import com.elbebex.market.ui.screens.ElderScreen
import com.elbebex.market.ui.screens.FavoritesScreen
import com.elbebex.market.ui.screens.HomeScreen
import com.elbebex.market.ui.screens.InstalledScreen
import com.elbebex.market.ui.screens.LocalScreen
import com.elbebex.market.ui.screens.MessagesScreen
import com.elbebex.market.ui.screens.MineScreen
import com.elbebex.market.ui.screens.MiniScreen
import com.elbebex.market.ui.screens.RankRuleScreen
import com.elbebex.market.ui.screens.RankScreen
import com.elbebex.market.ui.screens.ReportScreen
import com.elbebex.market.ui.screens.SearchScreen
import com.elbebex.market.ui.screens.TopicScreen
import com.elbebex.market.ui.screens.UpdatesScreen
import com.elbebex.market.ui.screens.AboutScreen
import com.elbebex.market.ui.screens.CleanScreen
import com.elbebex.market.ui.screens.MigrateScreen
import com.elbebex.market.ui.screens.SettingsScreen
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.gold
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns none of its state: every field is a holder created and kept by the caller, so writes made
 * here or by the launched work are seen by every other reader of the same holders.
 */
internal class MarketRootContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val routeState: MutableState<Route>,
    private val appsState: MutableState<List<AppItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val stack: SnapshotStateList<Route>,
    private val installedAppsState: MutableState<List<AppItem>>,
    private val cleanableMbState: MutableState<Int>,
    private val updatesState: MutableState<List<UpdateItem>>,
    private val favIdsState: MutableState<Set<String>>,
    private val favLoadingState: MutableState<Boolean>,
    private val favAppsState: MutableState<List<AppItem>>,
    private val installedMapState: MutableState<Map<String, Int>>,
    private val updatingAllState: MutableState<Boolean>,
) {

    /**
     * Reading each state's value inside this function subscribes the composition to it, so a
     * change to the route or to any data list redraws the affected screen.
     */
    @Composable
    fun invoke() {
        // The Box takes weight 1f, so it fills all height left over after the tab bar, which keeps
        // the bar pinned at the bottom.
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                // The route is bound to r so that routes carrying data, such as Detail, Topic and
                // Mini, can hand their payload to the screen they open.
                when (val r = routeState.value) {
                // Every Home action pushes a new route rather than replacing the current one, so
                // going back from the opened page returns to Home.
                Route.Home -> HomeScreen(
                    apps = appsState.value, isLoading = loadingState.value, message = errorState.value,
                    onSearch = { pushRoute(stack, routeState, Route.Search) },
                    onOpenApp = { pushRoute(stack, routeState, Route.Detail(it)) },
                    onOpenTopic = { pushRoute(stack, routeState, Route.Topic(it)) },
                    onOpenCategory = { pushRoute(stack, routeState, Route.Discover) },
                    onOpenRank = { pushRoute(stack, routeState, Route.Rank) },
                    onOpenLocal = { pushRoute(stack, routeState, Route.Local) },
                )
                // Discover is a root tab but still gets onBack, which pops the stack like every
                // other screen.
                Route.Discover -> CategoryScreen(
                    apps = appsState.value,
                    onBack = { popRoute(stack, routeState) },
                    onOpenApp = { pushRoute(stack, routeState, Route.Detail(it)) },
                )
                // The counts are list sizes taken at composition time, so three entries in
                // updatesState show as an update count of 3 and change as soon as the list is
                // replaced.
                Route.Mine -> MineScreen(
                    installed = installedAppsState.value.size,
                    cleanMb = cleanableMbState.value,
                    updates = updatesState.value.size,
                    onOpenInstalled = { pushRoute(stack, routeState, Route.Installed) },
                    onOpenUpdates = { pushRoute(stack, routeState, Route.Updates) },
                    onOpenFavorites = { pushRoute(stack, routeState, Route.Favorites) },
                    onOpenMessages = { pushRoute(stack, routeState, Route.Messages) },
                    onOpenClean = { pushRoute(stack, routeState, Route.Clean) },
                    onOpenMigrate = { pushRoute(stack, routeState, Route.Migrate) },
                    onOpenElder = { pushRoute(stack, routeState, Route.Elder) },
                    onOpenSettings = { pushRoute(stack, routeState, Route.Settings) },
                    onOpenAbout = { pushRoute(stack, routeState, Route.About) },
                    onOpenLocal = { pushRoute(stack, routeState, Route.Local) },
                )
                // The search callback runs openAppDetail inside a coroutine in scope, so the tap
                // handler returns at once and the route changes only when that coroutine does so.
                // The QR-scan button leads to the Local screen.
                Route.Search -> SearchScreen(
                    apps = appsState.value,
                    onBack = { popRoute(stack, routeState) },
                    onOpenApp = { pushRoute(stack, routeState, Route.Detail(it)) },
                    onOpenAppById = { scope.launch { openAppDetail(it, stack, routeState) } },
                    onOpenLocal = { pushRoute(stack, routeState, Route.Local) },
                )
                // The rule button pushes RankRule on top of Rank, so backing out of the rules
                // lands on the ranking again.
                Route.Rank -> RankScreen(
                    apps = appsState.value,
                    onBack = { popRoute(stack, routeState) },
                    onOpenApp = { pushRoute(stack, routeState, Route.Detail(it)) },
                    onOpenRule = { pushRoute(stack, routeState, Route.RankRule) },
                )
                // RankRule has only a back action.
                Route.RankRule -> RankRuleScreen(onBack = { popRoute(stack, routeState) })
                // LocalScreen's open callback wraps whatever value it gets in a Mini route, which
                // MiniScreen then reads as its name.
                Route.Local -> LocalScreen(
                    onBack = { popRoute(stack, routeState) },
                    onOpen = { pushRoute(stack, routeState, Route.Mini(it)) },
                )
                is Route.Mini -> MiniScreen(name = r.name, onBack = { popRoute(stack, routeState) })
                is Route.Topic -> TopicScreen(
                    topicId = r.id, apps = appsState.value,
                    onBack = { popRoute(stack, routeState) },
                    onOpenApp = { pushRoute(stack, routeState, Route.Detail(it)) },
                )
                is Route.Detail -> DetailScreen(
                    app = r.app, favorite = r.app.id in favIdsState.value,
                    onBack = { popRoute(stack, routeState) },
                    onInstall = { startInstall(scope, context, stack, routeState, r.app) },
                    onToggleFavorite = {
                        val next = r.app.id !in favIdsState.value
                        scope.launch {
                            // next is worked out on the tap, before the coroutine starts, from the
                            // favourite ids shown at that moment. If the app's id is already in
                            // the set, next is false and the call asks for removal. The loading,
                            // list and id states are passed in so the call can update them.
                            setFavoriteAndRefresh(r, next, scope, favLoadingState, favAppsState, favIdsState)
                        }
                    },
                    onCompare = { pushRoute(stack, routeState, Route.Compare(r.app)) },
                    onReport = { pushRoute(stack, routeState, Route.Report(r.app)) },
                    onDeveloper = { pushRoute(stack, routeState, Route.Developer(r.app)) },
                )
                is Route.Compare -> CompareScreen(app = r.app, onBack = { popRoute(stack, routeState) })
                is Route.Report -> ReportScreen(app = r.app, onBack = { popRoute(stack, routeState) })
                is Route.Developer -> DeveloperScreen(
                    app = r.app, all = appsState.value,
                    onBack = { popRoute(stack, routeState) },
                    onOpenApp = { pushRoute(stack, routeState, Route.Detail(it)) },
                )
                is Route.Downloading -> DownloadScreen(
                    app = r.app, stage = r.stage, progress = r.percent,
                    onBack = { popRoute(stack, routeState) },
                )
                // LaunchedEffect keyed on Unit runs the refresh once each time the Updates route
                // enters composition. Later recompositions, such as a new updates list arriving,
                // do not restart it, but leaving the page and coming back does.
                Route.Updates -> {
                    LaunchedEffect(Unit) {
                        // refreshUpdatesOnce gets the scope and all installed and update states,
                        // so one refresh can replace the installed map, the installed list, the
                        // updates and the cleanable size together.
                        refreshUpdatesOnce(scope, context, appsState, installedMapState, installedAppsState, updatesState, cleanableMbState)
                    }
                    // Tapping an update goes through startInstall, the same path as Detail's
                    // install button. Update-all is given updatingAllState, which the screen reads
                    // back as updatingAll.
                    UpdatesScreen(
                        updates = updatesState.value, allApps = appsState.value, updatingAll = updatingAllState.value,
                        onBack = { popRoute(stack, routeState) },
                        onOpen = { startInstall(scope, context, stack, routeState, it) },
                        onUpdateAll = {
                            updateAll(scope, updatesState, updatingAllState, appsState, context, installedMapState, installedAppsState, cleanableMbState)
                        },
                    )
                }
                // Launching an installed app only calls InstalledApps.launch with its package
                // name. It pushes no route, so the list stays on screen underneath.
                Route.Installed -> InstalledScreen(
                    apps = installedAppsState.value,
                    onBack = { popRoute(stack, routeState) },
                    onOpen = { pushRoute(stack, routeState, Route.Detail(it)) },
                    onLaunch = { InstalledApps.launch(context, it.packageName) },
                )
                // Clean, Messages, Migrate, Settings and About take no data here and only offer
                // back.
                Route.Clean -> CleanScreen(onBack = { popRoute(stack, routeState) })
                // The favourites list and its loading flag are the same holders that the Detail
                // screen's toggle passes to setFavoriteAndRefresh.
                Route.Favorites -> FavoritesScreen(
                    favs = favAppsState.value, loading = favLoadingState.value,
                    onBack = { popRoute(stack, routeState) },
                    onOpenApp = { pushRoute(stack, routeState, Route.Detail(it)) },
                )
                Route.Messages -> MessagesScreen(onBack = { popRoute(stack, routeState) })
                Route.Migrate -> MigrateScreen(onBack = { popRoute(stack, routeState) })
                Route.Settings -> SettingsScreen(onBack = { popRoute(stack, routeState) })
                Route.About -> AboutScreen(onBack = { popRoute(stack, routeState) })
                // Elder mode reuses the routes for Search, Installed, Updates and Clean, so those
                // pages behave as they do when opened from Mine. Calling the store goes through
                // callStore with the context.
                Route.Elder -> ElderScreen(
                    onBack = { popRoute(stack, routeState) },
                    onSearch = { pushRoute(stack, routeState, Route.Search) },
                    onInstalled = { pushRoute(stack, routeState, Route.Installed) },
                    onUpdates = { pushRoute(stack, routeState, Route.Updates) },
                    onClean = { pushRoute(stack, routeState, Route.Clean) },
                    onCall = { callStore(context) },
                )
                }
            }

            // 底部导航（子页隐藏）
            val isRoot = routeState.value is Route.Home || routeState.value is Route.Discover || routeState.value is Route.Mine
            // Only Home, Discover and Mine count as roots. On any other route the bar is left out
            // and the Box above takes the whole height.
            if (isRoot) {
                // A hairline divider separates the screen content from the tab bar.
                HorizontalDivider(thickness = 0.5.dp, color = line)
                Row(
                    Modifier.fillMaxWidth().background(cardWhite).padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 选中项：上方金色圆点 + 加粗深色文字
                    listOf(
                        Triple("精选", Route.Home, routeState.value is Route.Home),
                        Triple("分类", Route.Discover, routeState.value is Route.Discover),
                        Triple("我的", Route.Mine, routeState.value is Route.Mine),
                    ).forEach { (label, route, active) ->
                        Column(
                            Modifier.clickable { navigateTo(stack, routeState, route) }.padding(horizontal = 26.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // An inactive tab still draws the 5 dp dot, only transparent, so all
                            // three tabs keep the same height and the labels do not shift when the
                            // selection changes.
                            Box(Modifier.size(5.dp).background(if (active) gold else Color.Transparent, RoundedCornerShape(3.dp)))
                            Spacer(Modifier.height(4.dp))
                            // The label is drawn in dark bold when its tab is active and in muted
                            // normal weight when it is not.
                            Text(
                                text = label,
                                color = if (active) ink else muted,
                                fontSize = 12.sp,
                                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds the route to the history stack and then makes it current, so after each call the stack's
 * last entry equals routeState.value. Nothing is deduplicated: opening Search twice in a row
 * leaves two Search entries, and each needs its own back step.
 */
internal fun pushRoute(stack: MutableList<Route>, routeState: MutableState<Route>, route: Route) {
    stack.add(route)
    routeState.value = route
}

/** Drops the current route; the entry below it, or Home when none is left, becomes current. */
internal fun popRoute(stack: MutableList<Route>, routeState: MutableState<Route>) {
    stack.removeLastOrNull()
    routeState.value = stack.lastOrNull() ?: Route.Home
}

/** A tab starts a new path: the stack holds only that tab, so back from it lands on Home. */
internal fun navigateTo(stack: MutableList<Route>, routeState: MutableState<Route>, route: Route) {
    stack.clear()
    pushRoute(stack, routeState, route)
}
