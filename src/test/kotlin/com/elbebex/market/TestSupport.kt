/*
 * Shared steps of the tests: waiting for texts and for Home to finish loading.
 */
package com.elbebex.market

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

fun ComposeTestRule.hasText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
    waitUntil(timeout) { hasText(text, substring) }

/** Splash is over and the catalogue load has ended (backend or demo data). */
fun ComposeTestRule.waitForHome() = waitUntil(20_000) { hasText("精选") && !hasText("正在连接分发服务…") }
