/*
 * ApiClient against the stand-in: catalogue queries, parsing, reviews, updates, suggest, messages
 * and the error paths (null, throw or swallow) the screens rely on.
 */
package com.elbebex.market

import com.elbebex.market.data.ApiClient
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    init { TestBackend.url() }

    @Test
    fun listAppsSortsAndFilters() = runBlocking {
        val byDownload = ApiClient.listApps()
        assertEquals(listOf("hunjie", "qianlima", "shuomei"), byDownload.take(3).map { it.id })
        assertTrue(byDownload.zipWithNext().all { (a, b) -> a.downloadCount >= b.downloadCount })
        assertTrue("market-self is hidden", byDownload.none { it.id == "market-self" })
        val byRating = ApiClient.listApps(sort = "rating")
        assertTrue(byRating.zipWithNext().all { (a, b) -> a.ratingAvg >= b.ratingAvg })
        assertEquals(byDownload.map { it.id }.toSet(), byRating.map { it.id }.toSet())
        // q matches name, summary or category; non-ASCII text must survive URL encoding
        assertEquals(listOf("qianlima"), ApiClient.listApps(query = "千里马").map { it.id })
        assertEquals(setOf("hunjie", "shuomei"), ApiClient.listApps(query = "红娘").map { it.id }.toSet())
        assertEquals(listOf("banshi"), ApiClient.listApps(query = "政务").map { it.id })
        assertEquals(setOf("yima", "scan-demo"), ApiClient.listApps(category = "工具").map { it.id }.toSet())
    }

    @Test
    fun appDetailParsesFieldsAndUnknownIsNull() = runBlocking {
        val a = ApiClient.appDetail("hunjie")!!
        assertEquals("com.elbebex.hunjie", a.packageName)
        assertTrue(a.developerVerified && a.beianNo.isNotBlank() && a.sizeBytes > 0)
        assertEquals(listOf("相机" to true, "相册" to false, "位置" to false), a.permissions.map { it.name to it.required })
        assertNull("blank icon -> null", a.iconUrl)
        val raw = ApiClient.get("/api/v1/apps/hunjie").getJSONObject("data")
        raw.put("icon", "http://x/i.png"); raw.remove("permissions"); raw.remove("minSdk")
        val p = ApiClient.parseApp(raw)
        assertEquals("http://x/i.png", p.iconUrl)
        assertTrue(p.permissions.isEmpty())
        assertEquals(26, p.minSdk)
        assertNull(ApiClient.appDetail("no-such-app"))
    }

    @Test
    fun errorsThrowOrAreSwallowed() = runBlocking {
        ApiClient.token = null
        assertTrue("451 without data", runCatching { ApiClient.packageTicket("scan-demo") }.isFailure)
        assertTrue(runCatching { ApiClient.get("/api/v1/nothing-here") }.exceptionOrNull() is IOException)
        assertTrue("401", runCatching { ApiClient.get("/api/v1/user/favorites") }.exceptionOrNull() is IOException)
        assertTrue(ApiClient.favorites().isEmpty())
        assertFalse(ApiClient.submitReview("hunjie", 5, "无令牌"))
    }

    @Test
    fun reviewNeedsValidRatingAndShowsFirst() = runBlocking {
        ApiClient.token = ApiClient.registerDevice(UUID.randomUUID().toString(), "测试用户", "robo")!!.first
        assertFalse(ApiClient.submitReview("haoping", 0, "零分"))
        val text = "好用 " + UUID.randomUUID()
        assertTrue(ApiClient.submitReview("haoping", 4, text))
        val first = ApiClient.reviews("haoping").first()
        assertEquals(text to 4, first.content to first.rating)
        ApiClient.token = null
    }

    @Test
    fun updatesOnlyForNewerVersions() = runBlocking {
        val ups = ApiClient.checkUpdates(mapOf("com.elbebex.hunjie" to 300, "com.elbebex.shuomei" to 160, "com.unknown" to 1))
        assertEquals(listOf("hunjie" to 321), ups.map { it.appId to it.versionCode })
        assertTrue(ups[0].url.contains("/files/") && ups[0].sha256.length == 64)
        val self = ApiClient.checkUpdate("market-self", 6)!!
        assertEquals("1.2.0" to 7, self.version to self.versionCode)
        assertTrue(self.url.contains("?ticket="))
        assertNull(ApiClient.checkUpdate("market-self", 7))
    }

    @Test
    fun suggestAndMessages() = runBlocking {
        val (apps, words) = ApiClient.suggest("双喜")
        assertEquals(setOf("hunjie", "shuomei"), apps.map { it.first }.toSet())
        assertTrue(words.contains("挂号"))
        assertEquals(setOf("warning", "important", "normal"), ApiClient.messages().map { it.level }.toSet())
    }
}
