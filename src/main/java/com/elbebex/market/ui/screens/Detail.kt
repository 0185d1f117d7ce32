/*
 * Compose screens for one app: a detail page and a download progress page. DetailScreen keeps the
 * fetched reviews, the dialog's visibility and a reload counter in remembered state. A
 * LaunchedEffect keyed on the app id and that counter loads reviews through ApiClient, and the
 * review dialog's completion bumps the counter so the list is fetched again. Back, install,
 * favorite, compare, report and developer actions are passed up through callbacks. DownloadScreen
 * holds no state: the caller supplies the stage text and a percentage, and each of three steps
 * lights up once that percentage crosses its threshold.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.PermissionItem
import com.elbebex.market.data.Review
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.components.NoteBar
import com.elbebex.market.ui.components.SectionTitle
import com.elbebex.market.ui.components.Tag
import com.elbebex.market.ui.components.TrustRow
import com.elbebex.market.ui.theme.brand
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.gold
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.inkSoft
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.paper
import com.elbebex.market.ui.theme.rust

@Composable
fun DetailScreen(
    app: AppItem,
    favorite: Boolean,
    onBack: () -> Unit,
    onInstall: () -> Unit,
    onToggleFavorite: () -> Unit,
    onCompare: () -> Unit,
    onReport: () -> Unit,
    onDeveloper: () -> Unit,
) {
    // The list starts empty, so NoReviewsNote shows until the first fetch assigns a result.
    // Because remember has no key, a previous app's reviews stay on screen until the new fetch
    // replaces them.
    var reviews by remember { mutableStateOf<List<Review>>(emptyList()) }
    var showReview by remember { mutableStateOf(false) }
    // Only a change in this value matters, not the count itself. It is a key of the effect below,
    // so each increment reruns the fetch.
    var reviewTick by remember { mutableIntStateOf(0) }

    // Reload reviews whenever the app changes or a new review has been submitted
    LaunchedEffect(app.id, reviewTick) { reviews = ApiClient.reviews(app.id) }

    // The gradient header is outside the LazyColumn, so it stays fixed while the intro,
    // permissions and reviews scroll beneath it.
    Column(Modifier.fillMaxSize().background(paper)) {

        /* ── 顶部 ─────────────────────────── */
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(deepGreen, Color(0xFF163B35))))
                .padding(horizontal = 18.dp, vertical = 14.dp)
        ) {
            Text(
                "‹ 返回",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(bottom = 12.dp)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(app, size = 62, radius = 16, bg = brand)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(
                        app.name, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold
                    )
                    // Only the developer line is clickable; the name and the version line above
                    // and below it take no taps.
                    Text(
                        "${app.developer} ›",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                        modifier = Modifier.clickable(onClick = onDeveloper)
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "v${app.version} · ${app.sizeText} · ${app.category} · ${app.ageRating}",
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 10.sp
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // The install button has weight 1f, so it takes whatever width is left after the 10dp
            // spacer and the 48dp favorite button.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.weight(1f).background(Color.White, RoundedCornerShape(23.dp))
                        .clickable(onClick = onInstall).padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) { Text("安装 · ${app.sizeText}", color = deepGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(10.dp))
                // The star and its fill come only from the favorite parameter. A click just calls
                // onToggleFavorite, so the icon changes only when the caller recomposes with a new
                // value.
                Box(
                    Modifier.size(48.dp)
                        .background(if (favorite) Color.White else Color.White.copy(alpha = 0.16f), RoundedCornerShape(23.dp))
                        .clickable(onClick = onToggleFavorite),
                    contentAlignment = Alignment.Center
                ) { Text(if (favorite) "★" else "☆", color = if (favorite) gold else Color.White.copy(alpha = 0.85f), fontSize = 20.sp) }
            }
        }

        LazyColumn(Modifier.fillMaxSize()) {
            /* ── 介绍 ─────────────────────────── */
            item { AppIntro(app) }
            item { SectionDivider() }

            /* ── 权限清单 ─────────────────────── */
            items(app.permissions.size) { i -> PermissionRow(app.permissions[i]) }

            /* ── 评分 + 写点评 ─────────────────── */
            item {
                // The trailing lambda is the write-a-review action. It only opens the dialog;
                // nothing is fetched until the dialog reports completion.
                ScoreRow(app) { showReview = true }
            }

            /* ── 点评墙 ─────────────────────────── */
            item { ReviewsHeader(app, reviews) }
            // An empty list shows the note both while the first fetch is pending and when the app
            // truly has no reviews.
            if (reviews.isEmpty()) {
                item { NoReviewsNote() }
            } else {
                // take(8).size is min(size, 8), and the indices run from 0 up to that bound on the
                // full list. For example, 12 reviews give 8 cards, reviews[0] to reviews[7], while
                // 3 reviews give 3 cards.
                items(reviews.take(8).size) { i -> ReviewItem(reviews[i]) }
            }

            /* ── 扩展 ──────────────────────────── */
            item { ExtraActions(onCompare, onReport) }
        }

        /* ── 写点评弹窗 ────────────────────── */
        if (showReview) {
            // Dismissing only hides the dialog. onSubmitted also increments reviewTick, which makes the
            // LaunchedEffect reload reviews for this app.
            ReviewDialog(
                appId = app.id,
                appName = app.name,
                onDismiss = { showReview = false },
                onSubmitted = { showReview = false; reviewTick++ }
            )
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so any size or weight it sets applies before the
 * card background, the click and the inner padding.
 */
@Composable
private fun OutlinedAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.background(cardWhite, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = inkSoft, fontSize = 11.sp) }
}

/**
 * Shows the app's summary on a white card, and below it the listing information.
 *
 * Renders the listing-information block of an app detail screen from one AppItem. It emits, in
 * order, a section title, a white column of TrustRow lines and a closing NoteBar.
 */
@Composable
private fun AppIntro(app: AppItem) {
    Text(app.summary, color = inkSoft, fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.fillMaxWidth().background(cardWhite).padding(16.dp))
    SectionTitle("上架信息", "人工复核 37 项")
    Column(Modifier.background(cardWhite)) {
        // A blank beianNo swaps in fallback text and passes false, so the shown text and the flag
        // always agree.
        TrustRow("APP 备案号", app.beianNo.ifBlank { "未备案，不可分发" }, app.beianNo.isNotBlank())
        TrustRow("开发者实名", app.developer + if (app.developerVerified) "（已核验）" else "（未核验）", app.developerVerified)
        // These two rows show fixed text and read nothing from the app.
        TrustRow("包体摘要", "SHA-256 于下载时逐字节校验")
        TrustRow("签名指纹", "安装前与登记值比对，不一致直接丢弃")
        TrustRow("适配", "Android ${app.minSdk}+ · ${app.abi}")
    }
    NoteBar("这四项里任何一项对不上，装都装不上。不是提示一下继续，是直接拒绝。")
}

/** A plain 10dp gap on the paper background between the intro and the permission list. */
@Composable
private fun SectionDivider() {
    Spacer(Modifier.fillMaxWidth().height(10.dp))
}

/*
 * Draws one permission row of a lazy list for the entry it is given.
 * The row is a white card with the name and purpose stacked on the left and a required or
 * refusable tag on the right. An inset hairline divider follows the row.
 */
@Composable
private fun PermissionRow(item: PermissionItem) {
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

/*
 * Renders the review section header with the rating count; tapping its action only calls the
 * caller's onWrite, which opens the review dialog.
 */
@Composable
private fun ScoreRow(app: AppItem, onWrite: () -> Unit) {
    SectionTitle("评价", "${app.ratingCount} 人评价", "写评价") { onWrite() }
}

/*
 * Renders the rating summary row of the app detail screen: the average score, a small unit label,
 * and the download count pushed to the far right.
 */
@Composable
private fun ReviewsHeader(app: AppItem, reviews: List<Review>) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(cardWhite)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        // The caller passes the new list after each fetch, so the row follows it. An empty list
        // shows a dash even if ratingAvg is set; otherwise ratingAvg is rounded to one decimal in
        // the default locale, so 4.26 shows as 4.3.
        Text(
            if (reviews.isEmpty()) "—" else "%.1f".format(app.ratingAvg),
            color = deepGreen,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.width(6.dp))
        Text("分", color = muted, fontSize = 9.sp)
        // This weighted spacer takes all leftover width, so the download count ends flush right
        // despite Arrangement.Start.
        Spacer(Modifier.weight(1f))
        Text("已下载 ${app.downloadCount} 次", color = muted, fontSize = 10.sp)
    }
}

/** Shown while the first fetch is pending and when the app has no reviews at all. */
@Composable
private fun NoReviewsNote() {
    Text("还没有评价。装过的人写下第一条，会出现在这里。", color = muted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().background(cardWhite).padding(16.dp))
}

/*
 * Lays out one lazy-list item: two equal-width outlined actions wired to onCompare and onReport,
 * then a note explaining same-named apps, separated by fixed vertical spacers.
 */
@Composable
private fun ExtraActions(onCompare: () -> Unit, onReport: () -> Unit) {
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

/* ── 下载页：三步校验逐步亮起 ──────────────────────── */
@Composable
fun DownloadScreen(app: AppItem, stage: String, progress: Int, onBack: () -> Unit) {
    // Every value is a parameter, so this screen redraws only when the caller passes new stage or
    // progress values.
    Column(
        Modifier.fillMaxSize().background(paper).padding(horizontal = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))
        AppIcon(app, size = 84, radius = 22)
        Spacer(Modifier.height(14.dp))
        Text(app.name, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("v${app.version} · ${app.sizeText}", color = muted, fontSize = 10.sp)
        // The bar reads progress as a percentage divided by 100, so a progress of 45 fills 0.45 of
        // the track.
        Spacer(Modifier.height(28.dp))

        // 进度条
        LinearProgressIndicator(
            progress = { progress / 100f },
            modifier = Modifier.fillMaxWidth().height(5.dp),
            color = deepGreen, trackColor = line
        )
        Spacer(Modifier.height(10.dp))
        Text(stage, color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(30.dp))

        // 三步校验卡片
        Column(
            Modifier.fillMaxWidth().background(cardWhite, RoundedCornerShape(14.dp)).padding(16.dp)
        ) {
            // The steps use the thresholds 30, 90 and 100 on the same progress value. At 45, step
            // 1 shows a tick while steps 2 and 3 still show their numbers. All three tick only at
            // 100.
            StepLine("1", "下载安装包", progress >= 30, "带票据回源，无票据不放行")
            Spacer(Modifier.height(12.dp))
            StepLine("2", "计算 SHA-256", progress >= 90, "逐字节比对服务端下发的摘要")
            Spacer(Modifier.height(12.dp))
            StepLine("3", "核对签名指纹", progress >= 100, "与登记值不一致的包直接删除")
        }
        Spacer(Modifier.height(16.dp))
        Text("任一步失败都会中止，不会装上一个来路不明的包。", color = gold, fontSize = 10.sp)
        // The weighted spacer takes all remaining height, which pins the back link to the bottom
        // of the screen.
        Spacer(Modifier.weight(1f))
        Text("返回", color = muted, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onBack).padding(20.dp))
    }
}

/**
 * done swaps the badge from the step number to a tick and colours the badge and title. The
 * description text stays muted in both states.
 */
@Composable
private fun StepLine(no: String, title: String, done: Boolean, desc: String) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(20.dp).background(if (done) deepGreen else line, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) { Text(if (done) "✓" else no, color = if (done) Color.White else muted, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = if (done) ink else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(desc, color = muted, fontSize = 10.sp)
        }
    }
}
