/*
 * Self-update (job 3): the 发现新版本 dialog, skipping a version, and 立即升级 handing the verified
 * market APK to the system installer.
 */
package com.elbebex.market

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elbebex.market.data.ApiClient
import com.elbebex.market.ui.MainActivity
import com.elbebex.market.update.AppUpdateChecker
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    init { TestBackend.url(); AppState.skippedVersionCode = 0; clearFileProviderCache(); clearUpdateCheckInProgress() }

    // composition coroutines run on the test thread (see InstallTest)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val title = "发现新版本 1.2.0"

    @Test
    fun laterSkipsThisVersion() {
        rule.waitForText(title)
        rule.onNodeWithText("暂不升级").performClick()
        rule.waitUntil(5_000) { !rule.hasText(title) }
        assertEquals(7, AppState.skippedVersionCode)
        // the next start's check would not prompt for the skipped version
        val info = runBlocking { ApiClient.checkUpdate("market-self", 6) }
        assertFalse(AppUpdateChecker.shouldPrompt(info, AppState.skippedVersionCode))
    }

    @Test
    fun upgradeNowInstallsTheVerifiedMarketApk() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.waitForText(title)
        rule.onNodeWithText("立即升级").performClick()
        rule.waitUntil(5_000) { !rule.hasText(title) }
        rule.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(i.data.toString(), i.data!!.path!!.endsWith("/com.elbebex.market-1.2.0.apk"))
        assertTrue(File(app.getExternalFilesDir(null), "apk/com.elbebex.market-1.2.0.apk").length() > 0)
    }
}

/**
 * An earlier test's start-up check can stay suspended once that test's dispatcher is dropped, so its
 * finally never clears AppUpdateChecker's in-progress flag and every later check returns null. A
 * real start is a new process, where the flag starts cleared.
 */
private fun clearUpdateCheckInProgress() =
    AppUpdateChecker::class.java.getDeclaredField("checking").apply { isAccessible = true }.setBoolean(null, false)
