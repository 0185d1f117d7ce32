/*
 * Draws one row of the updates list. Each call takes the UpdateItem at the given index and finds
 * the AppItem with the same id. It then shows an icon, the name, a version and size line, an
 * update button and a divider. One instance serves every row, because the lists and the shared
 * updating flag are fixed at construction.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbebex.market.data.AppItem
import com.elbebex.market.data.UpdateItem
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.sand

class UpdatesItemContent(
    private val items: List<UpdateItem>,
    private val apps: List<AppItem>,
    private val updating: Boolean,
    private val onUpdateOne: (AppItem?) -> Unit
) {
    /**
     * index must be in 0 until items.size, or items[index] throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Null when no app has this id, which gives a placeholder icon and a disabled button.
        val app = apps.firstOrNull { it.id == item.appId }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardWhite)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (app != null) {
                AppIcon(app = app, size = 42, radius = 11)
            } else {
                // Placeholder tile shows the name's first character, or nothing when the name is
                // empty.
                Box(
                    modifier = Modifier.size(42.dp).background(deepGreen, RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center
                ) { Text(item.name.take(1), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Bytes divided by 1048576 give megabytes, so 5242880 bytes shows 5.0.
                Text("可升级到 v${item.version} · ${"%.1f".format(item.sizeBytes / 1048576.0)} MB", color = muted, fontSize = 10.sp)
            }
            // Keyed on app and callback, so the lambda keeps its identity across recompositions.
            val click: () -> Unit = remember(app, onUpdateOne) { { onUpdateOne(app) } }
            // Enabled only when an app matched and nothing is updating, so this click never passes
            // null.
            Text("更新", modifier = Modifier
                .background(sand, RoundedCornerShape(14.dp))
                .clickable(enabled = app != null && !updating, onClick = click)
                .padding(horizontal = 13.dp, vertical = 6.dp), color = deepGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // 69dp is 16 padding plus 42 icon plus 11 spacer, so the divider lines up with the text.
        HorizontalDivider(modifier = Modifier.padding(start = 69.dp), thickness = 0.5.dp, color = line)
    }
}
