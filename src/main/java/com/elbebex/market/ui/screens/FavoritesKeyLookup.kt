/*
 * Adapts a per-item key function to an index; an out-of-range index throws.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.AppItem

internal class FavoritesKeyLookup(
    private val key: (AppItem) -> Any?,
    private val items: List<AppItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
