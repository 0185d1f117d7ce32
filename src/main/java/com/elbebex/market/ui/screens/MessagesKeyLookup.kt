/*
 * Adapts a per-item key function to an index; an out-of-range index throws.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.Msg

internal class MessagesKeyLookup(
    private val key: (Msg) -> Any?,
    private val items: List<Msg>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
