/*
 * Fetches an app's detail by id and pushes a Detail route for it; a null result leaves the stack
 * and route untouched.
 */
package com.elbebex.market.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elbebex.market.data.ApiClient

// 打开应用详情
suspend fun openAppDetail(id: String, stack: SnapshotStateList<Route>, route: MutableState<Route>) {
    val d = ApiClient.appDetail(id)
    if (d != null) pushRoute(stack, route, Route.Detail(d))
}
