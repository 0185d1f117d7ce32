package com.elbebex.market.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.InstalledApps

// 扫描已安装应用
suspend fun scanInstalledApps(context: Context, apps: MutableState<List<AppItem>>): Map<String, Int> =
    InstalledApps.scan(context, apps.value)
