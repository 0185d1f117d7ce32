/*
 * Packages a route, a coroutine scope and the favLoading, favApps and favIds states as a () ->
 * Unit callback; invoke forwards each by name to MarketRoot6.lambda18.
 */
package com.elbebex.market.ui

import androidx.compose.runtime.MutableState
import com.elbebex.market.data.AppItem
import kotlinx.coroutines.CoroutineScope

class MarketRootLambda18(val route: Route, val scope: CoroutineScope, val favLoading: MutableState<Boolean>, val favApps: MutableState<List<AppItem>>, val favIds: MutableState<Set<String>>) : () -> Unit {
    override operator fun invoke(): Unit = MarketRoot6.lambda18(route = this.route, scope = this.scope, favLoading = this.favLoading, favApps = this.favApps, favIds = this.favIds)
}
