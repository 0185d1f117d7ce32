/*
 * Gives every item the same null content type.
 */
package com.elbebex.market.ui.screens

private object NullContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
