/*
 * Draws one permission row of a lazy list by looking up its entry by index in the captured list.
 * The row is a white card with the name and purpose stacked on the left and a required or
 * refusable tag on the right. An inset hairline divider follows the row.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.data.PermissionItem
import com.elbebex.market.ui.components.Tag
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.rust

private class PermissionItemContent(
    private val items: List<PermissionItem>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must be within the bounds of items; list access
        // throws otherwise.
        val item = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .background(cardWhite)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the text column take all the width left after the tag, which pushes
            // the tag to the right edge.
            Column(Modifier.weight(1f)) {
                Text(item.name, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = ink)
                Text(
                    item.purpose,
                    fontSize = 10.sp,
                    color = muted
                )
            }
            // A required permission shows the 必需 label in rust; any other shows 可拒绝 in a fixed
            // ARGB color.
            Tag(
                text = if (item.required) "必需" else "可拒绝",
                color = if (item.required) rust else Color(0xFF4A6E62)
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = line,
            thickness = 0.5.dp
        )
    }
}
