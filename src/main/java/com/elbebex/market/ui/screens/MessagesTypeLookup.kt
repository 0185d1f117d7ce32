/*
 * Maps an index to its message in items, then returns that message's contentType.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.Msg

internal class MessagesTypeLookup(
    private val contentType: (Msg) -> Any?,
    private val items: List<Msg>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
