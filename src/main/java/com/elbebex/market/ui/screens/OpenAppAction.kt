/*
 * A no-argument click handler that passes its stored app to onOpenApp.
 */
package com.elbebex.market.ui.screens

import com.elbebex.market.data.AppItem

internal class OpenAppAction(
    private val onOpenApp: (AppItem) -> Unit,
    private val app: AppItem
) : () -> Unit {
    override fun invoke() {
        onOpenApp(app)
    }
}
