/*
 * Renders the given apps as a horizontally scrolling row of OwnCard tiles and forwards each tap to
 * onOpenApp with the tapped item.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elbebex.market.data.AppItem

@Composable
internal fun LazyItemScope.AppRow(own: List<AppItem>, onOpenApp: (AppItem) -> Unit) {
    // Horizontal row of the market's own apps
    LazyRow(
        contentPadding = PaddingValues(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // One card per list entry, in list order; an empty list gives an empty row, and each click
        // lambda captures its own app.
        items(own) { app ->
            OwnCard(app) { onOpenApp(app) }
        }
    }
}
