/*
 * Packages a coroutine scope, a context and six Compose states as a () -> Unit callback; invoke
 * forwards every captured value by name to MarketRoot6.lambda31.
 */
package com.elbebex.market.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.UpdateItem
import kotlinx.coroutines.CoroutineScope

class MarketRootLambda31(
	val scope: CoroutineScope, 
	val apps: MutableState<List<AppItem>>, 
	val installedMap: MutableState<Map<String, Int>>, 
	val installedApps: MutableState<List<AppItem>>, 
	val context: Context, 
	val updates: MutableState<List<UpdateItem>>, 
	val cleanableMB: MutableState<Int>, 
	val updating: MutableState<Boolean>
) : () -> Unit {
    /**
     * These are the same seven arguments refreshUpdatesOnce takes, plus the updating flag.
     */
    override operator fun invoke(): Unit = MarketRoot6.lambda31(scope = this.scope, apps = this.apps, installedMap = this.installedMap, installedApps = this.installedApps, context = this.context, updates = this.updates, cleanableMB = this.cleanableMB, updating = this.updating)
}
