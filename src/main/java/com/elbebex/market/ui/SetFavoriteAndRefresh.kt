/*
 * Adds or removes the detail app as a favorite via ApiClient and reloads the favorite states only
 * when that call returns true.
 */
package com.elbebex.market.ui

import androidx.compose.runtime.MutableState
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.AppItem
import kotlinx.coroutines.CoroutineScope

// 添加/取消收藏并刷新收藏集合
suspend fun setFavoriteAndRefresh(route: Route, add: Boolean, scope: CoroutineScope, favLoading: MutableState<Boolean>, favApps: MutableState<List<AppItem>>, favIds: MutableState<Set<String>>) {
    // The route must be a Route.Detail; any other route throws ClassCastException here.
    val app = (route as Route.Detail).app
    if (ApiClient.setFavorite(app.id, add)) marketRootRefreshFavorites(scope, favLoading, favApps, favIds)
}
