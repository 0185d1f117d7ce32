/*
 * Immutable review record; reply defaults to an empty string when no reply is given.
 */
package com.elbebex.market.data

data class Review(
    val nickname: String,
    val rating: Int,
    val content: String,
    val ts: String,
    val reply: String = ""
)
