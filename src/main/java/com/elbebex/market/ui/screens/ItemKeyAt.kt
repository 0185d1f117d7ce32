/*
 * Turns a per-item key function into a per-index one; an out-of-range index throws.
 */
package com.elbebex.market.ui.screens

private class ItemKeyAt(
    private val key: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
