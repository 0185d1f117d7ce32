/*
 * Lays out one lazy-list item: two equal-width outlined actions wired to onCompare and onReport,
 * then a note explaining same-named apps, separated by fixed vertical spacers.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbebex.market.ui.components.NoteBar

private class DetailActionsItem(
    private val onCompare: () -> Unit,
    private val onReport: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both actions take weight 1f, so they split what is left after the 10dp gap; on a
            // 360dp row minus 36dp padding, each gets (324 − 10) / 2 = 157dp.
            OutlinedAction(
                "和同名应用对比",
                Modifier.weight(1f),
                onCompare
            )
            OutlinedAction("举报这个应用", Modifier.weight(1f), onReport)
        }
        Spacer(Modifier.height(10.dp))
        NoteBar("同名应用在应用市场里很常见。点“和同名应用对比”，会把这个包名下的不同开发者、不同签名逐一列出。")
        Spacer(Modifier.height(24.dp))
    }
}
