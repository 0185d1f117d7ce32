/*
 * Maps a list index to its item, then passes the item through the key function.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.AppItem

class DeveloperScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<AppItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
