/*
 * Wraps PackageManager and activity intents for the market's list. scan reports which listed
 * packages are present, launch opens one, uninstall asks the system to remove one, and deviceId
 * reads ANDROID_ID. Actions return false instead of throwing, so callers only check the Boolean.
 */
package com.elbebex.market.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

// ============ 已安装应用检测 / 启动 / 卸载 ============
object InstalledApps {

    // 返回：包名 -> 已安装的 versionCode（未安装的不在结果里）
    fun scan(context: Context, apps: List<AppItem>): Map<String, Int> {
        val pm = context.packageManager
        val map = HashMap<String, Int>()
        for (a in apps) {
            try {
                @Suppress("DEPRECATION")
                val ver = pm.getPackageInfo(a.packageName, 0).versionCode
                map[a.packageName] = ver
            } catch (e: PackageManager.NameNotFoundException) {
                // 未安装：跳过
            }
        }
        return map
    }

    fun launch(context: Context, packageName: String): Boolean {
        return try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
                ?: return false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (t: Throwable) {
            false
        }
    }

    fun uninstall(context: Context, packageName: String): Boolean {
        return try {
            // Returns true once the delete request is handed to the system, not when the removal
            // finishes.
            val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (t: Throwable) {
            false
        }
    }

    // 本机 Android ID（取前 16 位）
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null id becomes "unknown", and take(16) leaves shorter ids unchanged.
        return (id ?: "unknown").take(16)
    }
}
