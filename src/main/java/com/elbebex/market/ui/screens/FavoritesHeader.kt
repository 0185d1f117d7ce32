/*
 * Renders a list header as a section title whose text embeds the current size of favs, so an empty
 * list shows zero.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.SectionTitle

internal class FavoritesHeader(private val favs: List<AppItem>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionTitle(
            title = "共 ${favs.size} 款",
            tag = "已下架的应用不会出现在这里"
        )
    }
}
