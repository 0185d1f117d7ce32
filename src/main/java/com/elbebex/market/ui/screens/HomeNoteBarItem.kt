/*
 * Renders one note bar whose text is the caller's error string followed by a fixed suffix.
 */
package com.elbebex.market.ui.screens

import androidx.compose.runtime.Composable
import com.elbebex.market.ui.components.NoteBar

@Composable
internal fun HomeNoteBarItem(error: String) {
    // Shows the load error followed by a note that ratings and download counts are placeholders.
    NoteBar(text = "$error。评分与下载量为占位值，仅用于界面预览。")
}
