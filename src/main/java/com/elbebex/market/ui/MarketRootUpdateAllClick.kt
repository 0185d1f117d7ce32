/*
 * Packages a coroutine scope, a context and six Compose states as a () -> Unit callback; invoke
 * hands every captured value to updateAll.
 */
package com.elbebex.market.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.UpdateItem
import kotlinx.coroutines.CoroutineScope

class MarketRootUpdateAllClick(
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
    override operator fun invoke(): Unit = updateAll(scope = scope, updateItems = updates, updatingAll = updating, apps = apps, context = context, installedMap = installedMap, installedDisplay = installedApps, cleanableMB = cleanableMB)
}
