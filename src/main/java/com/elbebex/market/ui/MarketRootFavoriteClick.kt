/*
 * Packages a route, a coroutine scope and the favLoading, favApps and favIds states as a () ->
 * Unit callback; invoke forwards each by name to MarketRootCallbacks.toggleFavoriteFromDetail.
 */
package com.elbebex.market.ui

import androidx.compose.runtime.MutableState
import com.elbebex.market.data.AppItem
import kotlinx.coroutines.CoroutineScope

class MarketRootFavoriteClick(val route: Route, val scope: CoroutineScope, val favLoading: MutableState<Boolean>, val favApps: MutableState<List<AppItem>>, val favIds: MutableState<Set<String>>) : () -> Unit {
    override operator fun invoke(): Unit = MarketRootCallbacks.toggleFavoriteFromDetail(route = route, scope = scope, favLoading = favLoading, favApps = favApps, favIds = favIds)
}
