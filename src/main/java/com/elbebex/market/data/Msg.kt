package com.elbebex.market.data

// ============ 消息 ============
data class Msg(
    val id: String,
    val title: String,
    val content: String,
    val level: String,
    val ts: String
)
