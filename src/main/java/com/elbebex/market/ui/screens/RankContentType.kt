/*
 * Maps a lazy-list index to the content type of the app at that index in items, so the list can
 * reuse item layouts of the same type.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.AppItem

/** 按索引取对应条目的 contentType. */
class RankContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<AppItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
