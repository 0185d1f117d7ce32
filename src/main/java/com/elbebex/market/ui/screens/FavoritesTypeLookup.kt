/*
 * Maps an index to its item in items, then returns that item's contentType.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.AppItem

internal class FavoritesTypeLookup(
    private val contentType: (AppItem) -> Any?,
    private val items: List<AppItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
