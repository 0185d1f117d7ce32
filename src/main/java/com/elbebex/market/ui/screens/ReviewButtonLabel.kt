/*
 * Renders the submit button's label inside a row, switching its text while busy is true.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.elbebex.market.ui.theme.deepGreen

@Composable
fun RowScope.ReviewButtonLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here recomposes the label whenever the flag flips.
    Text(
        if (busy.value) "提交中…" else "提交",
        color = deepGreen,
        fontWeight = FontWeight.Bold,
    )
}
