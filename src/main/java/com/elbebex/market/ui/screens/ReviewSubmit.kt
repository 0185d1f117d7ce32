/*
 * Sends a review through ApiClient and reports the outcome through the caller's shared Compose
 * state holders.
 */
package com.elbebex.market.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elbebex.market.data.ApiClient

suspend fun sendReview(
    appId: String,
    onSubmitted: () -> Unit,
    rating: MutableIntState,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
) {
    val ok = ApiClient.submitReview(appId, rating.intValue, text.value.trim())
    // Cleared before branching, so busy resets on success and failure alike.
    busy.value = false
    if (ok) onSubmitted() else err.value = "提交失败，检查网络后重试"
}
