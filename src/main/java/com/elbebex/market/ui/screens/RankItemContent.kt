/*
 * Renders one row of a ranking list as a lazy-list item: the row index picks the app from items,
 * while its rank number comes from its position in list, so the two lists may differ in order or
 * contents. The tab state is read during composition, so changing it recomposes every row to
 * switch the right-hand value between rating and download count. Tapping anywhere on the row
 * passes that app to onOpenApp.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.rust

/**
 * 排行榜的单行条目: 名次、图标、名称与分类开发者、评分或下载量.
 * 名次取 app 在 list 中的位置 (从 1 起), 前三名用强调色.
 * tab 为 1 时显示评分, 否则显示下载量.
 */
class RankItemContent(
    private val items: List<AppItem>,
    private val onOpenApp: (AppItem) -> Unit,
    private val list: List<AppItem>,
    private val tab: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val app = items[i]
        Row(
            Modifier
                .fillMaxWidth()
                .background(cardWhite)
                .clickable { onOpenApp(app) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // indexOf scans list on each composition and matches by equality, so equal entries all
            // show the first match's rank; an app at position 2 gets rank 3 and the accent color,
            // and one at position 3 gets rank 4 in muted.
            val rank = list.indexOf(app) + 1
            Text(
                rank.toString(),
                Modifier.width(26.dp),
                color = if (rank <= 3) rust else muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            AppIcon(app, 40, 11)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    app.name,
                    color = ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "${app.category} · ${app.developer}",
                    color = muted,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
            // Only tab value 1 shows the rating; any other value shows downloads. The rating is
            // rounded to one decimal, so 4.56 displays as "4.6 分".
            Text(
                if (tab.value == 1) "%.1f 分".format(app.ratingAvg) else app.downloadCount.toString(),
                color = muted,
                fontSize = 11.sp
            )
        }
        // The divider sits outside the Row but in the same item, so every row, the last included,
        // carries its own indented separator below it.
        HorizontalDivider(
            Modifier.padding(start = 76.dp),
            thickness = 0.5.dp,
            color = line
        )
    }
}
