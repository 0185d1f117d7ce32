/*
 * The verified install path (issue 5): ticket → download → SHA-256 + signer check → system
 * installer, through MainActivity, and the checks that must reject a package.
 */
package com.elbebex.market

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.elbebex.market.data.ApiClient
import com.elbebex.market.download.ApkVerifier
import com.elbebex.market.download.MarketDownloader
import com.elbebex.market.ui.MainActivity
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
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

/**
 * Drives MainActivity through the Compose rule and reads what was launched from Robolectric's
 * shadow application. The first two tests use only the UI path. The last two call the downloader
 * and verifier directly, so a download or verifier failure can be seen apart from the screens.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    /**
     * skippedVersionCode at Int.MAX_VALUE keeps the self-update dialog from covering the screens,
     * and the FileProvider cache is cleared before the rule launches the activity, so content URIs
     * are built from this test's directories.
     */
    init { TestBackend.url(); AppState.skippedVersionCode = Int.MAX_VALUE; clearFileProviderCache() }

    // composition coroutines run on the test thread, not on the IO thread that resumes them
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter and not a stored value, so every read resolves against the app directories
     * of the test that is running.
     */
    private val apkDir get() = File(app.getExternalFilesDir(null), "apk")

    private fun nextStarted(): Intent {
        // Waits for up to 20 s because the download and the checks run before any activity is
        // started; peek leaves the intent queued, and the call on the next line removes it, so a
        // second call sees the next launch.
        rule.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Matched by its prefix, because the install button's label has more text after "安装 · ".
     */
    private fun tapInstall() = rule.onNodeWithText("安装 · ", substring = true).performClick()

    // Home → 搜索 → first row named [name] → detail page
    private fun openDetail(name: String) {
        rule.waitForHome()
        rule.onNodeWithText("搜索应用、本地服务").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(name)
        // The search field also shows the typed name, so it is excluded, and only result rows can
        // match.
        val row = hasText(name) and !hasSetTextAction()
        rule.waitUntil(15_000) { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(row).onFirst().performClick()
        rule.waitForText("安装 · ", substring = true)
    }

    @Test
    fun installFromDetailHandsApkToSystemInstaller() {
        // With permission to request installs, the app goes straight to the installer; the second
        // half of this test turns it off to take the settings branch.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openDetail("双喜婚介")
        tapInstall()
        rule.waitForText("校验通过，等待确认安装")
        val i = nextStarted()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content", i.data!!.scheme)
        assertEquals("com.elbebex.market.fileprovider", i.data!!.authority)
        // The installer reads the APK through a content URI owned by this app, so the intent must
        // carry the read grant.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The downloaded file is named from the package name and version, and it stays in apkDir
        // after it is handed to the installer.
        assertTrue(File(apkDir, "com.elbebex.hunjie-3.2.1.apk").length() > 0)

        // without the permission the settings page opens instead
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // System back, then a wait for the install button to show again, so the second tap runs on
        // a detail page that has settled.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("安装 · ", substring = true)
        tapInstall()
        val s = nextStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, s.action)
        assertEquals("package:com.elbebex.market", s.dataString)
    }

    @Test
    fun unregisteredAppIsRefused() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openDetail("文档扫描")
        tapInstall()
        rule.waitForText("已中止：", substring = true)
        // Nothing was launched, neither the installer nor the settings page.
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun verifierRejectsAndDeletesBadPackages() = runBlocking {
        val t = ApiClient.packageTicket("hunjie")
        // A real download with its ticket, with progress ignored; each bad case below works on a
        // copy, so they all start from a file whose digest and signer are valid.
        val good = MarketDownloader(app).download(t.url, "good.apk", t.sizeBytes, t.ticket) { _, _, _ -> }
        fun copy(name: String) = good.copyTo(File(apkDir, name), overwrite = true)
        // A rejection must throw SecurityException whose message names the reason, and it must
        // also delete the file.
        fun rejects(f: File, sha: String, sig: String, reason: String) {
            val e = runCatching { ApkVerifier.verify(app, f, sha, sig) }.exceptionOrNull()
            assertTrue("$e", e is SecurityException && e.message!!.contains(reason))
            assertFalse(f.exists())
        }
        // First only the expected digest is replaced (reason 摘要), then only the expected signer
        // fingerprint (reason 签名指纹).
        rejects(copy("a.apk"), "0".repeat(64), t.signatureSha256, "摘要")
        rejects(copy("b.apk"), t.sha256, "0".repeat(64), "签名指纹")
        // a signed package with one added entry, and a plain zip, both count as unsigned
        val tampered = File(apkDir, "c.apk")
        // Copies every entry's bytes into new ZipEntry objects and then adds one more entry, so
        // the digest changes while the old signing data stays inside.
        ZipFile(good).use { z ->
            ZipOutputStream(tampered.outputStream()).use { out ->
                for (e in z.entries()) { out.putNextEntry(ZipEntry(e.name)); z.getInputStream(e).use { it.copyTo(out) } }
                out.putNextEntry(ZipEntry("extra.dex")); out.write(1)
            }
        }
        val plain = File(apkDir, "d.apk")
        ZipOutputStream(plain.outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(1) }
        // The digest passed is the file's own, so the digest check passes and the rejection has to
        // come from the signature check.
        for (f in listOf(tampered, plain)) rejects(f, sha256(f), t.signatureSha256, "未签名")
        // A package that passes both checks must not be deleted.
        ApkVerifier.verify(app, good, t.sha256, t.signatureSha256)
        assertTrue(good.exists())
    }

    @Test
    fun downloaderNeedsTicketAndExactSize() = runBlocking {
        val t = ApiClient.packageTicket("kejia")
        // The declared size is one byte too many, so the download must fail with 大小不符 and leave no
        // partial file behind.
        val short = runCatching {
            MarketDownloader(app).download(t.url, "k1.apk", t.sizeBytes + 1, t.ticket) { _, _, _ -> }
        }
        assertTrue(short.exceptionOrNull()?.message.orEmpty().contains("大小不符"))
        assertFalse(File(apkDir, "k1.apk").exists())
        // Without a ticket the server's refusal comes back as a message containing 403, and no
        // file is created.
        val noTicket = runCatching { MarketDownloader(app).download(t.url, "k2.apk", t.sizeBytes, "") { _, _, _ -> } }
        assertTrue(noTicket.exceptionOrNull()?.message.orEmpty().contains("403"))
        assertFalse(File(apkDir, "k2.apk").exists())
    }

    /**
     * Each byte becomes two lowercase hex digits; because %x on a negative Byte adds 256, a byte
     * of -1 gives "ff", and the 32-byte digest gives 64 characters.
     */
    private fun sha256(f: File) =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}

/** FileProvider caches its roots for the JVM, but Robolectric gives each test new app dirs. */
internal fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
