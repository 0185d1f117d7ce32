/*
 * The tools reached from 我的, with packages made "installed" in Robolectric's PackageManager
 * before MainActivity starts: installed apps (open, uninstall, detail), updates (one, then all
 * with a rescan), the counters on 我的, storage cleaning, forgetting the identity and About's
 * update check.
 */
package com.elbebex.market

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elbebex.market.data.ApiClient
import com.elbebex.market.ui.MainActivity
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test runs under Robolectric with a 360dp wide and 1400dp tall screen, so Compose lays out
 * more of each page at once than on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class ToolsTest {
    init {
        // The init block runs in each test instance's constructor, before any activity starts, so
        // market.baseUrl is already set when MainActivity launches. TestBackend keeps its process
        // in the system properties, so only the first instance in the JVM starts the server.
        TestBackend.url()
        AppState.skippedVersionCode = Int.MAX_VALUE
    }

    // Composition on a queued test dispatcher: with the default unconfined one a coroutine resumed
    // on an IO thread can run a frame there, racing the test thread's layout.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * This is the same Application that MainActivity runs in, so packages added through its shadow
     * PackageManager are the ones the app sees as installed.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pm get() = shadowOf(app.packageManager)

    /** Makes [pkg] installed at [versionCode]; [launcher] adds a launcher activity for 打开. */
    private fun install(pkg: String, versionCode: Long, launcher: Boolean = false) {
        // Installing a package name again replaces its entry, which is how the update test raises
        // a package to its new version after the installer intent.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        // Gives the package a MAIN/LAUNCHER activity, pkg.Main, so 打开 has something to start. The
        // test then checks that the started intent's component belongs to this package.
        if (launcher) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.waitForHome() }

    /** A counter on 我的's header, e.g. "2" over "待更新". */
    private fun counterShows(value: String, label: String) =
        rule.onAllNodes(withText(value) and withText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()

    /**
     * Infix and binds tighter than !=, so the last test is (flags and
     * FLAG_GRANT_READ_URI_PERMISSION) != 0, which checks that the read-grant bit is set.
     */
    private fun isInstaller(i: Intent) =
        i.action == Intent.ACTION_VIEW && i.type == "application/vnd.android.package-archive" &&
            i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0

    @Test
    fun installedAppOpensUninstallsAndShowsItsDetail() {
        install("com.elbebex.hunjie", 321, launcher = true)
        launch().use {
            rule.tap("我的")
            rule.waitUntil(15_000) { counterShows("1", "已安装") }
            // The app is installed at 321, the same code the update test below brings this package
            // up to, so nothing counts as pending.
            assertTrue(counterShows("0", "待更新"))
            rule.tap("📦  已安装应用")
            rule.waitForText("1 个")
            // The result is dropped here so that the single() calls below see only the intents
            // that the next tap starts. single() fails on zero intents and also on more than one.
            startedIntents()
            rule.tap("打开")
            assertEquals("com.elbebex.hunjie", startedIntents().single().component?.packageName)
            rule.tap("卸载")
            val delete = startedIntents().single()
            assertEquals(Intent.ACTION_DELETE, delete.action)
            // Uninstalling hands off to the system with ACTION_DELETE and a package: URI rather
            // than removing anything itself.
            assertEquals("package:com.elbebex.hunjie", delete.dataString)
            rule.tap("双喜婚介")
            rule.waitForText("找对象，到双喜。本地实名会员，红娘一对一")
        }
    }

    @Test
    fun updatesInstallOneThenAllOneAfterAnotherAndRescan() {
        install("com.elbebex.hunjie", 300)
        install("com.elbebex.shuomei", 100)
        // Without this the shadow reports that the app may not request package installs.
        pm.setCanRequestPackageInstalls(true)
        launch().use {
            rule.tap("我的")
            rule.waitUntil(15_000) { counterShows("2", "已安装") && counterShows("2", "待更新") }
            rule.tap("⬆  待更新")
            rule.waitForText("2 个应用可更新")
            assertTrue(rule.hasText("可升级到 v3.2.1", substring = true))
            assertTrue(rule.hasText("可升级到 v1.6.0", substring = true))

            // one: ticket → download → verify → system installer, shown on the download page
            startedIntents()
            // The default match is exact, so 全部更新 is not matched. onFirst takes the first row's
            // own 更新 button.
            rule.onAllNodes(withText("更新") and hasClickAction()).onFirst().performClick()
            // The long timeout covers the ticket request, the download and the hash and signature
            // checks that come before the installer is shown.
            rule.waitForText("校验通过，等待确认安装", timeout = 20_000)
            assertTrue(isInstaller(startedIntents().single()))
            rule.tap("返回")

            // all: downloads, verifies and hands each to the installer in turn (5 s apart on the
            // test clock), then rescans; the user "confirms" each install here
            val newVersion = mapOf("com.elbebex.hunjie" to 321L, "com.elbebex.shuomei" to 160L)
            val installed = mutableListOf<String>()
            rule.tap("全部更新")
            rule.waitForText("正在逐个更新…")
            // The block is polled until it returns true. Each poll drains the new intents, asserts
            // each is an installer intent and installs that package's new version, so the rescan
            // after the last handoff finds nothing. A failed assertTrue inside the block ends the
            // test at once.
            rule.waitUntil(20_000) {
                startedIntents().forEach { i ->
                    assertTrue(isInstaller(i))
                    // The APK URI's last segment must begin with the package name and a '-'. For
                    // example, com.elbebex.shuomei-x.apk gives com.elbebex.shuomei. getValue
                    // throws for any other prefix.
                    val pkg = i.data!!.lastPathSegment!!.substringBefore('-')
                    installed += pkg
                    install(pkg, newVersion.getValue(pkg))
                }
                rule.hasText("暂无可更新的应用") // rescanned after the last one
            }
            assertEquals(newVersion.keys, installed.toSet())
            // The size check catches a package handed to the installer twice, which the set
            // comparison above would miss.
            assertEquals(2, installed.size)
            assertTrue(rule.hasText("0 个应用可更新"))
        }
    }

    @Test
    fun cleanShowsTheApkCacheSizeAndDeletesIt() {
        val apk = File(app.getExternalFilesDir(null), "apk/old.apk")
        apk.parentFile!!.mkdirs()
        // 3 × 1024 × 1024 bytes, which the app shows as "3 MB".
        apk.writeBytes(ByteArray(3 * 1024 * 1024))
        launch().use {
            rule.tap("我的")
            rule.waitUntil(15_000) { counterShows("3 MB", "可清理") }
            rule.tap("🧹  存储清理")
            rule.waitForText("3 MB")
            rule.tap("清理安装包")
            rule.waitForText("已清理，安装包现占用 0 MB")
            assertTrue(rule.hasText("0 MB"))
            assertFalse(apk.exists())
        }
    }

    @Test
    fun forgettingTheIdentityClearsTheSavedToken() = launch().use {
        val prefs = app.getSharedPreferences("elbebex_identity", Context.MODE_PRIVATE)
        // Waits for the startup registration to save a token, so that forgetting has something to
        // clear.
        rule.waitUntil(15_000) { prefs.getString("token", null) != null }
        rule.tap("我的")
        rule.tap("设置")
        rule.tap("遗忘本机身份")
        rule.waitForText("已遗忘本机身份，下次启动会重新注册。")
        assertNull(prefs.getString("token", null))
        // The in-memory token must be cleared along with the saved one.
        assertNull(ApiClient.token)
    }

    @Test
    fun aboutCheckFindsTheNewerMarketVersion() = launch().use {
        rule.tap("我的")
        rule.tap("ℹ  关于")
        rule.waitForText("版本 1.1.0（6）")
        rule.tap("检查更新")
        rule.waitForText("发现新版本 1.2.0")
        // With the server gone, the same URL gets no answer, so the second check has to fail.
        TestBackend.stop()
        try {
            rule.tap("检查更新")
            rule.waitForText("检查失败，检查网络后重试")
        } finally {
            // Restarts the server on the same port with fresh state. The server is shared by every
            // test in this JVM, so later tests still find a backend even if this test fails.
            TestBackend.restart()
        }
    }
}
