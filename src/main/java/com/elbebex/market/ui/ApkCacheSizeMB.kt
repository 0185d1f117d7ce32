/*
 * Totals file sizes in the external apk directory, or 0 if it cannot be listed, as whole MB
 * rounded down.
 */
package com.elbebex.market.ui

import android.content.Context
import java.io.File

// 计算 APK 缓存目录大小（MB）
fun apkCacheSizeMB(context: Context): Int {
    val dir = File(context.getExternalFilesDir(null), "apk")
    val bytes = dir.listFiles()?.sumOf { it.length() } ?: 0L
    return (bytes / 1048576L).toInt()
}
