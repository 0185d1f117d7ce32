/*
 * Resolves content type by index: reads items[index], then applies contentType to that item.
 */
package com.elbebex.market.ui.screens

private class ContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
