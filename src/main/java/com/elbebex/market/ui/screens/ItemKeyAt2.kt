/*
 * Maps a list position to a key by applying key to items[index].
 */
package com.elbebex.market.ui.screens

private class ItemKeyAt2(
    private val key: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
