/*
 * Draws one row of a lazy app list. It looks up the app at the given index, shows it with AppRow,
 * and routes the row's click to onOpenApp.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.AppRow

class DeveloperScreenItemContent(
    private val items: List<AppItem>,
    private val onOpenApp: (AppItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this lookup throws.
        val item = items[index]
        // The click handler is kept across recompositions until the callback or the item changes
        AppRow(item, onClick = remember(onOpenApp, item) { DeveloperScreenAppClick(onOpenApp, item) })
    }
}
