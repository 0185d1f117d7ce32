/*
 * The market's screens as MainActivity shows them against the stand-in backend: Home (and its
 * demo fallback), categories, rankings, topics, search, detail with its sub-pages, reviews,
 * favourites, messages and local services. Each test launches the activity itself, so one can
 * stop the backend first. A tall screen composes whole lists (scroll actions do not run on the
 * queued test dispatcher); height only, as a width qualifier freezes text-field dialogs (#8460).
 */
package com.elbebex.market

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.elbebex.market.ui.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each test launches MainActivity itself through ActivityScenario and closes it with use, so a
 * test can stop the backend before the activity's first fetch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ScreensTest {
    init {
        TestBackend.url()
        AppState.skippedVersionCode = Int.MAX_VALUE
    }

    // Composition on a queued test dispatcher: with the default unconfined one a coroutine resumed
    // on an IO thread can run a frame there, racing the test thread's layout.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Returns only after Home is shown; callers wrap the scenario in use, so it is closed when the
     * test ends, even when an assertion fails.
     */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.waitForHome() }

    /**
     * The left edge of the clickable card in root coordinates, used to compare the cards' order
     * from left to right.
     */
    private fun left(text: String) =
        rule.onNode(withText(text) and hasClickAction()).fetchSemanticsNode().boundsInRoot.left

    /** The tag (必需 / 可拒绝) drawn beside the permission [name] with its [purpose]. */
    private fun tagOf(name: String, purpose: String): String {
        // The band runs from the top of the permission's name to the bottom of its purpose text.
        // The tag whose center falls inside that band is the one returned. single() throws if
        // neither tag or both tags fall in the band.
        val top = rule.onNode(withText(name)).fetchSemanticsNode().boundsInRoot.top
        val bottom = rule.onNode(withText(purpose)).fetchSemanticsNode().boundsInRoot.bottom
        return listOf("必需", "可拒绝").single { tag ->
            rule.onAllNodes(withText(tag)).fetchSemanticsNodes().any { it.boundsInRoot.center.y in top..bottom }
        }
    }

    @Test
    fun homeShowsTheBackendCatalogueWithOwnAppsByRating() = launch().use {
        // 10 apps is the backend's catalogue, against 7 in the demo fallback checked in the next
        // test.
        rule.waitForText("共 10 款应用")
        assertFalse(rule.hasText("当前为演示数据", substring = true))
        // by rating 4.8 > 4.6 > 4.5; by downloads 千里马招聘 would come second
        val x = listOf("双喜婚介", "双喜说媒", "千里马招聘").map(::left)
        // Positions that strictly increase mean the cards run from left to right in order of
        // rating.
        assertTrue("own-app cards $x", x[0] < x[1] && x[1] < x[2])
    }

    @Test
    fun homeWithoutBackendShowsTheDemoCatalogueAndANote() {
        // The backend is stopped before launch, so the first catalogue fetch fails; the finally
        // restarts it even when an assertion fails, so later tests still have a backend.
        TestBackend.stop()
        try {
            launch().use {
                rule.waitForText("当前为演示数据", substring = true)
                assertTrue(rule.hasText("未连接到分发服务（", substring = true))
                rule.waitForText("共 7 款应用")
            }
        } finally {
            TestBackend.restart()
        }
    }

    @Test
    fun categoryFilterNarrowsTheListAndARowOpensTheDetail() = launch().use {
        rule.tap("分类")
        rule.waitForText("学说客家话")
        rule.tap("政务")
        // Waits both for a new name and for an old name to be gone, because a list still on screen
        // from before could otherwise satisfy the check.
        rule.waitUntil(5_000) { rule.hasText("兴国办事通") && !rule.hasText("学说客家话") }
        rule.tap("工具")
        rule.waitUntil(5_000) { rule.hasText("一码见源") && rule.hasText("文档扫描") && !rule.hasText("兴国办事通") }
        rule.tap("文档扫描")
        // the one app without 备案号, from an unverified developer
        rule.waitForText("示例应用，用来看未备案应用的分发拦截效果")
        rule.waitForText("未备案，不可分发")
        assertTrue(rule.hasText("示例开发者（演示数据）（未核验）"))
    }

    @Test
    fun rankTabsReorderAndTheRulesPageOpens() = launch().use {
        rule.waitForText("排行榜")
        rule.tap("排行榜")
        fun firstIs(name: String, value: String) = rule.waitUntil(5_000) {
            // All three matchers apply to one node, so rank 1, the name and the value must be
            // merged into a single row.
            rule.onAllNodes(withText("1") and withText(name) and withText(value, substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        firstIs("双喜婚介", "8412")      // 下载榜
        rule.tap("好评榜")
        // "★ " is matched as a substring, so any rating value passes, as long as the app is first.
        firstIs("学说客家话", "★ ")
        rule.tap("新上线")
        firstIs("文档扫描", "新上线")    // the list reversed
        rule.tap("统计口径")
        rule.waitForText("自然日，T+1 更新，跨日不补数")
        rule.tap("‹")
        // Back from the rules page lands on the rankings, with its tabs still shown.
        rule.waitForText("好评榜")
    }

    @Test
    fun topicCardOpensTheTopicAndItsAppOpensTheDetail() = launch().use {
        rule.tap("本地精选")
        rule.waitForText("收录应用")
        rule.waitForText("学说客家话")
        rule.tap("学说客家话")
        rule.waitForText("茶园乡全坑村口音，2000 句日常用语带发音")
    }

    @Test
    fun searchFiltersSuggestsOpensByIdAndFallsBackToLocalServices() = launch().use {
        rule.tap("搜索应用、本地服务")
        rule.tap("客家话") // a hot word fills the field
        // Tapping the hot word must put it into the search field.
        rule.onNode(hasSetTextAction()).assert(withText("客家话"))
        rule.waitForText("找到 1 款")
        rule.onNode(hasSetTextAction()).performTextReplacement("婚")
        rule.waitForText("找到 2 款") // by name and by category 婚恋
        rule.waitForText("联想")       // the backend's suggestions, listed first
        // onFirst because the name can appear as a clickable row in more than one place, such as
        // the suggestions and the results.
        rule.onAllNodes(withText("双喜婚介") and hasClickAction()).onFirst().performClick()
        rule.waitForText("找对象，到双喜。本地实名会员，红娘一对一")
        rule.tap("‹ 返回")
        rule.onNode(hasSetTextAction()).performTextInput("火星")
        rule.waitForText("没有找到“火星”")
        rule.tap("去看本地服务 ›")
        rule.waitForText("不用下载，点开就用")
        rule.tap("生活缴费")
        // The service page shows both the provider line and the service name.
        rule.waitUntil(5_000) { rule.hasText("兴国县相关部门（本地接入）") && rule.hasText("生活缴费") }
    }

    @Test
    fun detailShowsListingPermissionsReviewsAndLeadsToDeveloperCompareReport() = launch().use {
        rule.tap("双喜婚介")
        rule.waitForText("找对象，到双喜。本地实名会员，红娘一对一")
        assertTrue(rule.hasText("v3.2.1 · ", substring = true))
        listOf(
            "赣ICP备2023XXXXXX号-3A（示例）", "双喜网络科技（示例）（已核验）", "SHA-256 于下载时逐字节校验",
            "安装前与登记值比对，不一致直接丢弃", "Android 26+ · arm64-v8a",
        ).forEach { rule.waitForText(it) }
        rule.waitForText("拍头像与证件核验")
        // The permission tags are read by vertical position with tagOf, because both tag texts
        // appear more than once on the page.
        assertEquals("必需", tagOf("相机", "拍头像与证件核验"))
        assertEquals("可拒绝", tagOf("相册", "选头像"))
        rule.waitForText("已下载 8412 次")
        assertTrue(rule.hasText("写评价"))
        rule.waitForText("红娘很负责，见面前都核过身份。")
        rule.waitForText("官方回复：谢谢老刘，祝早日脱单！")

        rule.tap("双喜网络科技（示例） ›")
        rule.waitForText("实名已核验 · 信用等级 A")
        assertTrue(rule.hasText("已核验（脱敏展示）"))
        // "3 款" appears twice, as the listed-app count and as the list title.
        rule.onAllNodes(withText("3 款")).assertCountEquals(2) // 上架应用 and the list title
        rule.waitForText("千里马招聘")
        rule.tap("千里马招聘")
        rule.waitForText("兴国本地工厂、门店招工，当天能面试")
        // Back from the app detail to the developer page, then back again to the first detail,
        // where the compare and report entries are.
        rule.tap("‹ 返回")
        rule.tap("‹")

        rule.waitForText("和同名应用对比")
        rule.tap("和同名应用对比")
        rule.waitForText("同名对比")
        listOf("com.elbebex.hunjie", "com.elbebex.similar", "赣ICP备2023XXXXXX号-3A（示例）", "3 项", "9 项")
            .forEach { assertTrue(it, rule.hasText(it)) }
        rule.tap("‹")

        rule.waitForText("举报这个应用")
        rule.tap("举报这个应用")
        rule.tap("诱导付费")
        // The check mark shows the chosen reason before the report is sent.
        rule.waitForText("✓")
        rule.tap("提交举报")
        rule.waitForText("已提交，等结论")
        assertTrue(rule.hasText("编号会在历史举报里可查", substring = true))
    }

    @Test
    fun aReviewIsSubmittedAndShownAndAFailedSubmitKeepsTheDialog() = launch().use {
        rule.tap("分类")
        rule.tap("工具")
        rule.tap("文档扫描")
        rule.waitForText("写评价")
        rule.tap("写评价")
        rule.waitForText("评价 文档扫描")
        // Limited to the dialog, so stars elsewhere on the page don't count; tapping index 2, the
        // third star, must leave exactly 3 star nodes filled.
        val star = withText("★") and hasAnyAncestor(isDialog())
        rule.onAllNodes(star)[2].performClick()
        rule.onAllNodes(star).assertCountEquals(3)
        // The nanoTime suffix makes the text unique, so waitForText can't match a review that an
        // earlier test left on the same backend.
        val text = "扫得清楚，三星 " + System.nanoTime()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(text)
        rule.tap("提交")
        // The dialog closing is the sign that the submit succeeded.
        rule.waitUntil(15_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        rule.waitForText(text) // the list was fetched again
        assertTrue(rule.hasText("★★★"))

        rule.waitForText("写评价")
        rule.tap("写评价")
        // The backend stops only after the dialog is open, so only the submit fails; the dialog
        // title still shown proves the dialog stayed.
        TestBackend.stop()
        try {
            rule.tap("提交")
            rule.waitForText("提交失败，检查网络后重试")
            assertTrue(rule.hasText("评价 文档扫描"))
        } finally {
            TestBackend.restart()
        }
    }

    @Test
    fun theFavouriteStarAddsAndRemovesAndFavoritesFollows() = launch().use {
        rule.tap("我的")
        rule.tap("❤  我的收藏")
        rule.waitForText("还没有收藏")
        rule.tap("‹")
        rule.tap("精选")
        rule.tap("双喜婚介")
        // The star toggles from ☆ to ★; the wait confirms the new state before going back.
        rule.tap("☆")
        rule.waitForText("★")
        rule.tap("‹ 返回")
        rule.tap("我的")
        rule.tap("❤  我的收藏")
        rule.waitForText("共 1 个收藏")
        rule.tap("双喜婚介")
        rule.tap("★")
        rule.waitForText("☆")
        rule.tap("‹ 返回")
        // After the removal, back from the detail returns to the favourites screen, which is now
        // empty again.
        rule.waitForText("还没有收藏")
    }

    @Test
    fun messagesListTheBackendNotices() = launch().use {
        rule.tap("我的")
        rule.tap("🔔  消息通知")
        rule.waitForText("警惕冒充红娘收费")
        // The backend's notice titles, body text and both kinds of tag must all be shown.
        listOf("未备案应用暂停分发", "双喜应用市场 1.2.0 上线", "双喜婚介不会私下索要任何费用，遇到转账要求请立即举报。", "提醒", "重要")
            .forEach { assertTrue(it, rule.hasText(it)) }
    }
}
