/*
 * Non-suspending entry point that hands the scope, the context and five states unchanged to
 * marketRootRefreshUpdates; unlike the MarketRootUpdateAllClick callback, it takes no updating
 * flag.
 */
package com.elbebex.market.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.UpdateItem
import kotlinx.coroutines.CoroutineScope

// 刷新应用更新检测
fun refreshUpdatesOnce(scope: CoroutineScope, context: Context, apps: MutableState<List<AppItem>>, installedMap: MutableState<Map<String, Int>>, installedApps: MutableState<List<AppItem>>, updates: MutableState<List<UpdateItem>>, cleanableMB: MutableState<Int>) {
    marketRootRefreshUpdates(scope, context, apps, installedMap, installedApps, updates, cleanableMB)
}
