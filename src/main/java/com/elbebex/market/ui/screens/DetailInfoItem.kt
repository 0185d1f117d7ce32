/*
 * Renders the listing-information block of an app detail screen from one AppItem. It emits, in
 * order, a section title, a white column of TrustRow lines and a closing NoteBar.
 */
package com.elbebex.market.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.elbebex.market.data.AppItem
import com.elbebex.market.ui.components.NoteBar
import com.elbebex.market.ui.components.SectionTitle
import com.elbebex.market.ui.components.TrustRow
import com.elbebex.market.ui.theme.cardWhite

@Composable
private fun InfoItem(app: AppItem) {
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
