/*
 * Maps an index to its list item, then returns what the content-type function gives for it.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.AppItem

class DeveloperScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<AppItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
