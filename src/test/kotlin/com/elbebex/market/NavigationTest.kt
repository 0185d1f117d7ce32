/*
 * Navigation through MainActivity: the tab bar, every entry of 我的 and back (top bar and system
 * back) along the path taken, a deeper search → detail → developer path, and elder mode.
 * The steps shared by NavigationTest, ScreensTest and ToolsTest are at the end of this file.
 */
package com.elbebex.market

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elbebex.market.ui.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class NavigationTest {
    init {
        TestBackend.url()
        AppState.skippedVersionCode = Int.MAX_VALUE // no self-update dialog over the screens
    }

    // Composition on a queued test dispatcher: with the default unconfined one a coroutine resumed
    // on an IO thread can run a frame there, racing the test thread's layout.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    private fun systemBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun onHome() = rule.hasText("搜索应用、本地服务")
    private fun onMine() = rule.hasText("双喜智能用户")
    private fun tabBarShown() = rule.hasText("精选")

    @Test
    fun tabsSwitchScreensAndBackFromATabGoesHome() {
        rule.waitForHome()
        rule.tap("分类")
        rule.waitForText("按用途分，不分榜")
        assertFalse(onHome())
        rule.tap("我的")
        rule.waitUntil(5_000) { onMine() && !rule.hasText("按用途分，不分榜") }
        rule.tap("精选")
        rule.waitUntil(5_000) { onHome() && !onMine() }
        // A tab starts a new path, so back from 我的 (reached via 分类) lands on Home.
        rule.tap("分类")
        rule.tap("我的")
        rule.waitUntil(5_000) { onMine() }
        systemBack()
        rule.waitUntil(5_000) { onHome() && !onMine() }
        rule.tap("分类")
        rule.tap("‹")
        rule.waitUntil(5_000) { onHome() && !rule.hasText("按用途分，不分榜") }
    }

    @Test
    fun everyMineEntryOpensItsScreenAndBackReturnsToMineThenHome() {
        rule.waitForHome()
        rule.tap("我的")
        rule.waitUntil(5_000) { onMine() }
        // entry on 我的 → a text only its screen shows
        val entries = listOf(
            "❤  我的收藏" to "我的收藏",
            "🔔  消息通知" to "消息",
            "📦  已安装应用" to "已安装应用",
            "⬆  待更新" to "应用更新",
            "🧹  存储清理" to "已下载的安装包",
            "📲  换机一键迁移（无线Wi-Fi）" to "新旧两台手机连上同一个 Wi-Fi",
            "📴  本地离线应用（仅限本地安装）" to "兴国本地服务",
            "👴  关怀模式（长辈版+子女远程协助）" to "要办哪件事？",
            "ℹ  关于" to "榜单公示",
            "设置" to "遗忘本机身份",
            // the header counters and quick tiles lead to the same screens
            "已安装" to "已安装应用", "可清理" to "已下载的安装包", "待更新" to "应用更新",
            "更新" to "应用更新", "清理" to "已下载的安装包", "换机迁移" to "新旧两台手机连上同一个 Wi-Fi",
        )
        entries.forEachIndexed { i, (entry, marker) ->
            rule.tap(entry)
            rule.waitForText(marker)
            assertFalse("tab bar on $marker", tabBarShown() || onMine())
            when {
                i % 2 == 1 -> systemBack()
                marker == "要办哪件事？" -> rule.tap("退出简易版")
                else -> rule.tap("‹")
            }
            rule.waitUntil(5_000) { onMine() && !rule.hasText(marker) }
        }
        systemBack()
        rule.waitUntil(5_000) { onHome() && !onMine() }
    }

    @Test
    fun backWalksADeepPathInReverse() {
        rule.waitForHome()
        // Home → 搜索 → 千里马招聘 → 开发者 → 双喜婚介
        rule.tap("搜索应用、本地服务")
        rule.waitForText("常搜的")
        rule.onNode(hasSetTextAction()).performTextInput("招聘")
        rule.waitForText("找到 1 款")
        rule.onAllNodes(withText("千里马招聘") and hasClickAction()).onFirst().performClick()
        rule.waitForText("兴国本地工厂、门店招工，当天能面试")
        rule.tap("双喜网络科技（示例） ›")
        rule.waitForText("这个开发者的应用")
        rule.tap("双喜婚介")
        rule.waitForText("找对象，到双喜。本地实名会员，红娘一对一")
        // ... and back, one step at a time
        systemBack()
        rule.waitUntil(5_000) { rule.hasText("这个开发者的应用") && !rule.hasText("找对象，到双喜。本地实名会员，红娘一对一") }
        rule.tap("‹")
        rule.waitUntil(5_000) { rule.hasText("兴国本地工厂、门店招工，当天能面试") && !rule.hasText("这个开发者的应用") }
        rule.tap("‹ 返回")
        rule.waitUntil(5_000) { rule.hasText("常搜的") && !rule.hasText("兴国本地工厂、门店招工，当天能面试") }
        systemBack()
        rule.waitUntil(5_000) { onHome() && !rule.hasText("常搜的") }
    }

    @Test
    fun elderModeCardsOpenTheirScreensAndTheCallButtonDials() {
        rule.waitForHome()
        rule.tap("我的")
        rule.tap("👴  关怀模式（长辈版+子女远程协助）")
        rule.waitForText("要办哪件事？")
        listOf("找应用" to "常搜的", "我的应用" to "已安装应用", "更新" to "应用更新", "清内存" to "已下载的安装包")
            .forEach { (card, marker) ->
                rule.tap(card)
                rule.waitForText(marker)
                systemBack()
                rule.waitUntil(5_000) { rule.hasText("要办哪件事？") && !rule.hasText(marker) }
            }
        startedIntents()
        rule.tap("打给店员，让他帮我")
        rule.waitForIdle()
        val dial = startedIntents().single()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:00000000000", dial.dataString)
        rule.tap("退出简易版")
        rule.waitUntil(5_000) { onMine() }
    }
}

/* ---- steps shared by the UI test classes ---- */

/** Taps the first clickable node showing [text] (a merged row counts), waiting for it first. */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    val node = withText(text, substring) and hasClickAction()
    waitUntil(15_000) { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(node).onFirst().performClick()
    waitForIdle()
}

/** Activities started since the last call, oldest first. */
internal fun startedIntents(): List<Intent> {
    val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    return generateSequence { app.nextStartedActivity }.toList()
}
