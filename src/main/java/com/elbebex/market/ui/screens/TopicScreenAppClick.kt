/*
 * Holds one app and a callback, so that invoking it opens that app.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.AppItem

internal class TopicScreenAppClick(
    private val onOpenApp: (AppItem) -> Unit,
    private val app: AppItem
) : () -> Unit {
    override fun invoke() { onOpenApp(app) }
}
