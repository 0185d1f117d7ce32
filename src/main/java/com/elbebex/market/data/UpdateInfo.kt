/*
 * Immutable record of one version: code, size, changelog, two hashes and download URL.
 */
package com.elbebex.market.data

data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val changelog: String,
    val sha256: String,
    val signatureSha256: String,
    val url: String
)
