/*
 * Content-type lookup that gives every item the same null type.
 */
package com.elbebex.market.ui.screens

object DeveloperScreenNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
