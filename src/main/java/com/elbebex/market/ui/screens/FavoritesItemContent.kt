/*
 * Renders one favorites row by looking up the item at an index, building its click handler and
 * passing both to AppRow.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.AppRow

internal class FavoritesItemContent(
    private val items: List<AppItem>,
    private val onOpenApp: (AppItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Rebuilt only when onOpenApp or item changes, not on each recomposition.
        val onClick = remember(onOpenApp, item) {
            OpenAppAction(onOpenApp, item)
        }
        AppRow(item = item, onClick = onClick)
    }
}
