/*
 * Returns null for any item, giving items no explicit key.
 */
package com.elbebex.market.ui.screens

private object NullItemKey : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
