/*
 * Immutable per-app update entry with package name, version, size, hash and URL; icon defaults to
 * null.
 */
package com.elbebex.market.data

data class UpdateItem(
    val appId: String,
    val name: String,
    val packageName: String,
    val version: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val sha256: String,
    val url: String,
    val icon: String? = null
)
