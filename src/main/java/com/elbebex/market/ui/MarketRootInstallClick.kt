/*
 * Packages five captured values as a () -> Unit callback; invoking it passes the route, scope,
 * context, route stack and route state unchanged to MarketRootCallbacks.installFromDetail.
 */
package com.elbebex.market.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class MarketRootInstallClick(val route: Route, val scope: CoroutineScope, val context: Context, val stack: SnapshotStateList<Route>, val routeState: MutableState<Route>) : () -> Unit {
    override operator fun invoke(): Unit = MarketRootCallbacks.installFromDetail(route, scope, context, stack, routeState)
}
