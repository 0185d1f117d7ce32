/*
 * Renders the account-area screens with Jetpack Compose: a favorites list, a message list, a
 * dialog for writing a review, and a card for one review. FavoritesScreen holds no state and draws
 * whatever list and loading flag its caller passes in. MessagesScreen fetches its own list from
 * ApiClient when it enters composition. ReviewDialog keeps the rating, text, busy flag and error
 * locally, sends them through ApiClient.submitReview, and calls back to the caller only on
 * success. Timestamps on both messages and reviews are cut to the characters at indices 5 through
 * 9.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbebex.market.data.ApiClient
import com.elbebex.market.data.AppItem
import com.elbebex.market.data.Msg
import com.elbebex.market.data.Review
import com.elbebex.market.ui.components.AppIcon
import com.elbebex.market.ui.components.TopBar
import com.elbebex.market.ui.theme.cardWhite
import com.elbebex.market.ui.theme.deepGreen
import com.elbebex.market.ui.theme.gold
import com.elbebex.market.ui.theme.ink
import com.elbebex.market.ui.theme.inkSoft
import com.elbebex.market.ui.theme.line
import com.elbebex.market.ui.theme.muted
import com.elbebex.market.ui.theme.paper
import com.elbebex.market.ui.theme.rust
import com.elbebex.market.ui.theme.sand
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** 我的收藏 */
@Composable
fun FavoritesScreen(favs: List<AppItem>, loading: Boolean, onBack: () -> Unit, onOpenApp: (AppItem) -> Unit) {
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("我的收藏", onBack)
        // Loading is checked before emptiness, so an empty list that is still loading shows the
        // spinner rather than the empty-state text.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = deepGreen, strokeWidth = 2.dp) }
            favs.isEmpty() -> Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("还没有收藏", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("在应用详情页点右上角的收藏，就会出现在这里。", color = muted, fontSize = 11.sp)
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // The header count is never zero here, because an empty list is caught by the
                // earlier branch.
                item {
                    Text("共 ${favs.size} 个收藏", color = muted, fontSize = 10.sp,
                        modifier = Modifier.fillMaxWidth().background(sand).padding(14.dp))
                }
                // Tapping a row only passes the item to onOpenApp; this screen does nothing else
                // with the tap.
                items(favs) { a ->
                    Row(Modifier.fillMaxWidth().clickable { onOpenApp(a) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(a, 44, 13)
                        Column(Modifier.weight(1f)) {
                            Text(a.name, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            // The three fields are joined as they are, so an empty field still
                            // leaves its " · " separators in place.
                            Text(a.developer + " · " + a.version + " · " + a.sizeText, color = muted, fontSize = 9.5.sp)
                        }
                        StarsText(a.ratingAvg, 9.sp)
                    }
                    HorizontalDivider(color = line)
                }
                // The trailing spacer keeps the last row clear of the bottom edge.
                item { Spacer(Modifier.height(30.dp)) }
            }
        }
    }
}

/** 消息 */
@Composable
fun MessagesScreen(onBack: () -> Unit) {
    // This state lives only while the screen is composed, so leaving and reopening the screen
    // starts again at loading and fetches anew.
    var messages by remember { mutableStateOf<List<Msg>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // With the Unit key, the fetch runs once per entry into composition. The loading flag is
    // cleared only after messages is assigned, so the empty text appears only once the result is
    // known.
    LaunchedEffect(Unit) { messages = ApiClient.messages(); loading = false }
    Column(Modifier.fillMaxSize().background(paper)) {
        TopBar("消息", onBack)
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = deepGreen, strokeWidth = 2.dp) }
            messages.isEmpty() -> Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("暂时没有通知", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("应用下架、审核结果、安全提醒会在这里通知。", color = muted, fontSize = 11.sp)
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // 卡片含级别标签（提醒/重要）
                items(messages.size) { i -> MessagesItemContent(messages)(this, i) }
                item { Spacer(Modifier.height(30.dp)) }
            }
        }
    }
}

/** 写评价(★ 1-5 + 文字) */
@Composable
fun ReviewDialog(appId: String, appName: String, onDismiss: () -> Unit, onSubmitted: () -> Unit) {
    // A new dialog always starts at five stars with empty text.
    var rating by remember { mutableIntStateOf(5) }; var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }; var err by remember { mutableStateOf<String?>(null) }
    // This scope belongs to the dialog, so a submit still in flight is cancelled if the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()
    // While busy, outside taps are ignored and both buttons are disabled, so a request cannot be
    // abandoned or sent twice from this dialog.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true; err = null
                scope.launch {
                    // submitReview yields a success flag. busy is cleared before
                    // either branch. On failure, the message is stored for display. On success,
                    // only onSubmitted runs, and closing the dialog is left to the caller.
                    val ok = ApiClient.submitReview(appId, rating, text)
                    busy = false; if (ok) onSubmitted() else err = "提交失败，检查网络后重试"
                }
            }) { if (busy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(14.dp), color = deepGreen)
                 else Text("提交", color = deepGreen, fontWeight = FontWeight.Black) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消", color = ink) } },
        title = { Text("评价 $appName", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Tapping star i sets rating to i and fills stars 1 through i; with rating 3 the
                // row reads ★★★☆☆. A rating below 1 cannot be chosen.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    (1..5).forEach { i ->
                        Text(if (i <= rating) "★" else "☆", color = if (i <= rating) gold else line,
                            fontSize = 24.sp,
                            modifier = Modifier.clickable { rating = i }.padding(2.dp))
                    }
                }
                Spacer(Modifier.height(12.dp))
                // An edit that would exceed 500 characters is dropped whole, so a paste that goes
                // past the limit leaves the old text unchanged rather than being cut down.
                OutlinedTextField(value = text, onValueChange = { if (it.length <= 500) text = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("说说你对这款应用的看法…", color = muted, fontSize = 11.sp) },
                    minLines = 3,
                    shape = RoundedCornerShape(10.dp))
                // The error shows only while err is set, and each new submit clears it first.
                err?.let { Spacer(Modifier.height(8.dp)); Text(it, color = rust, fontSize = 10.sp) }
                Spacer(Modifier.height(8.dp))
                Text("同一台设备只保留最新一条，可以随时改。", color = muted, fontSize = 9.sp)
            }
        },
        containerColor = paper,
    )
}

/**
 * Draws one review card. The date and the reply box appear only when their data allows.
 */
@Composable
fun ReviewItem(r: Review) {
    Column(Modifier.fillMaxWidth().background(cardWhite).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(r.nickname, color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // coerceIn keeps the count between 0 and 5, so a negative rating shows no stars
            // instead of making repeat throw, and a 7 shows five stars.
            Text("★".repeat(r.rating.coerceIn(0,5)), color = gold, fontSize = 10.sp)
            Spacer(Modifier.weight(1f))
            // The same index 5 to 10 slice as in the message list. Here a short timestamp drops
            // the Text entirely rather than showing a blank one.
            if (r.ts.length >= 10) {
                Text(r.ts.substring(5, 10), color = muted, fontSize = 9.sp)
            }
        }
        // When content is blank, both the spacer and the text are skipped, so a review with only a
        // rating stays compact.
        if (r.content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(r.content, color = inkSoft, fontSize = 11.sp, lineHeight = 17.sp)
        }
        // A reply box is drawn only for a non-blank reply, and it sits below the review content.
        if (r.reply.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().background(sand, RoundedCornerShape(8.dp))
                .padding(10.dp), contentAlignment = Alignment.TopStart) {
                // The reply is shown after a fixed label, in a color set directly here rather than
                // taken from the theme imports.
                Text("官方回复：${r.reply}", color = Color(0xFF6B6250), fontSize = 10.sp, lineHeight = 15.sp)
            }
        }
    }
}

/**
 * Rounds the average to whole stars and fills the rest with empty ones, so 3.6 reads ★★★★☆.
 */
@Composable
private fun StarsText(rating: Double, size: TextUnit) {
    val n = rating.roundToInt().coerceIn(0, 5)
    Text("★".repeat(n) + "☆".repeat(5 - n), color = gold, fontSize = size)
}
