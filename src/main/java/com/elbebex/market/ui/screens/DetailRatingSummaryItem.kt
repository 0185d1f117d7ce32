/*
 * Renders the rating summary row of the app detail screen: the average score, a small unit label,
 * and the download count pushed to the far right.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbebex.market.data.AppItem
import com.elbebex.market.data.Review
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.muted

@Composable
private fun RatingSummaryItem(app: AppItem, reviews: MutableState<List<Review>>) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(cardWhite)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading reviews.value here makes the row recompose when the list changes. An empty list
        // shows a dash even if ratingAvg is set; otherwise ratingAvg is rounded to one decimal in
        // the default locale, so 4.26 shows as 4.3.
        Text(
            if (reviews.value.isEmpty()) "—" else "%.1f".format(app.ratingAvg),
            color = deepGreen,
            fontSize = 26.sp,
            fontWeight = FontWeight.Companion.Black
        )
        Spacer(Modifier.width(6.dp))
        Text("分", color = muted, fontSize = 9.sp)
        // This weighted spacer takes all leftover width, so the download count ends flush right
        // despite Arrangement.Start.
        Spacer(Modifier.weight(1f))
        Text("已下载 ${app.downloadCount} 次", color = muted, fontSize = 10.sp)
    }
}
