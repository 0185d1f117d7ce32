/*
 * Throttles update checks: check calls ApiClient on the IO dispatcher and returns null when
 * throttled, already running or failing, while shouldPrompt filters a returned update against a
 * skipped version code.
 */
package com.elbebex.market.update

import android.content.Context
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUpdateChecker {
    private const val minCheckIntervalMs = 30_000L

    @Volatile
    private var checking = false

    @Volatile
    private var lastCheckAt = 0L

    suspend fun check(
        context: Context,
        packageId: String = "market-self",
        currentVersionCode: Int = 1,
        respectInterval: Boolean = true
    ): UpdateInfo? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        if (respectInterval && now - lastCheckAt < minCheckIntervalMs) return@withContext null
        if (checking) return@withContext null
        checking = true
        // Stamped before the request, so a failed attempt still blocks retries for 30 seconds:
        // with now at 40_000 and lastCheckAt at 20_000, the check returns null.
        lastCheckAt = now
        try {
            ApiClient.checkUpdate(packageId, currentVersionCode)
        } catch (e: Exception) {
            null
        } finally {
            checking = false
        }
    }

    fun shouldPrompt(info: UpdateInfo?, skippedVersionCode: Int): Boolean {
        val update = info ?: return false
        return update.versionCode > skippedVersionCode
    }
}
