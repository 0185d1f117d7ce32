/*
 * Immutable store entry that holds app metadata, permissions, ratings and download counts, with
 * iconUrl and channel given defaults.
 */
package com.elbebex.market.data

/** 商店中一个应用的客户端模型。 */
data class AppItem(
    val id: String,
    val name: String,
    val packageName: String,
    val category: String,
    val developer: String,
    val developerVerified: Boolean,
    val beianNo: String,
    val version: String,
    val sizeBytes: Long,
    val minSdk: Int,
    val abi: String,
    val ageRating: String,
    val summary: String,
    val permissions: List<PermissionItem>,
    val ratingAvg: Double,
    val ratingCount: Int,
    val downloadCount: Long,
    val iconUrl: String? = null,   // 应用图标地址
    val channel: String = "internal",  // 来源渠道
) {
    /**
     * Binary megabytes to one decimal place, for example 5,767,168 bytes / 1024 / 1024 = 5.5,
     * which gives "5.5 MB", with the format using the default locale.
     */
    val sizeText: String get() = "%.1f MB".format(sizeBytes / 1024.0 / 1024.0)
}
