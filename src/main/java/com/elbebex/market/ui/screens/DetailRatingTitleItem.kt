/*
 * Renders the review section header with the rating count; tapping its action only sets the
 * caller-owned showWrite flag to true.
 */
package com.elbebex.market.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.SectionTitle

@Composable
private fun RatingTitleItem(app: AppItem, showWrite: MutableState<Boolean>) {
    SectionTitle("评价", "${app.ratingCount} 人评价", "写评价") { showWrite.value = true }
}
