/*
 * Accepts any item, including null, and always returns null.
 */
package com.elbebex.market.ui.screens

// Default content type for every item: none.
internal object MessagesNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
