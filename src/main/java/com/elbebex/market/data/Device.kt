/*
 * Gives this install a server identity. ensure either loads a saved token from private
 * SharedPreferences and hands it to ApiClient, or registers a device id and stores the token and
 * nickname that come back. forget removes only the token, so the next ensure registers again but
 * reuses the saved device id.
 */
package com.elbebex.market.data

import android.content.Context
import android.os.Build
import java.util.UUID

// ============ 设备身份：自动注册 ============
object Device {

    private const val PREF = "elbebex_identity"
    private const val K_TOKEN = "token"
    private const val K_NICK = "nickname"
    private const val K_ID = "device_id"

    /**
     * Volatile, so that a value written by ensure on one thread is seen by readers on other
     * threads.
     */
    @Volatile
    var nickname: String = "双喜用户"
        private set

    // 确保已注册（无令牌时自动注册），返回是否已就绪
    suspend fun ensure(context: Context): Boolean {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val saved = sp.getString(K_TOKEN, null)
        if (!saved.isNullOrBlank()) {
            ApiClient.token = saved
            nickname = sp.getString(K_NICK, "双喜用户") ?: "双喜用户"
            return true
        }
        // A new id is a UUID with its dashes removed, cut to 24 of its 32 hex characters. It is
        // saved only after registration succeeds.
        val did = sp.getString(K_ID, null) ?: UUID.randomUUID().toString()
            .replace("-", "").take(24)
        val model = runCatching { Build.MODEL ?: "" }.getOrDefault("")
        // Any exception thrown during registration becomes null, so ensure returns false and saves
        // nothing.
        val result = runCatching {
            ApiClient.registerDevice(did, "双喜用户", model)
        }.getOrNull()
        return if (result != null) {
            sp.edit()
                .putString(K_ID, did)
                .putString(K_TOKEN, result.first)
                .putString(K_NICK, result.second)
                .apply()
            ApiClient.token = result.first
            nickname = result.second
            true
        } else {
            false
        }
    }

    // 遗忘本机身份：清除令牌
    fun forget(context: Context) {
        ApiClient.token = null
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().remove(K_TOKEN).apply()
    }
}
