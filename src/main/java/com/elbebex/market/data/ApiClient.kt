/*
 * Wraps the market backend's JSON API. Each suspend method switches to Dispatchers.IO, builds a
 * path or JSON body, calls get or post, and maps the response's "data" object into model types.
 * get and post add the shared token as a Bearer header whenever it is set, so a token from
 * registerDevice must be stored in token before calls that depend on it. listApps, appDetail,
 * packageTicket, checkUpdate and checkUpdates pass network and JSON exceptions to the caller. The
 * review, device, favorite, message and suggest calls catch them and return false, null or empty
 * results instead.
 */
package com.elbebex.market.data

import com.elbebex.market.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 客户端对接后端（/api/v1）。
 * 有设备 token 时以 Authorization: Bearer 附带。所有网络调用在 IO 线程。
 */
object ApiClient {
    /**
     * Volatile, so a token written on one thread is seen by requests running on IO threads; null
     * means requests carry no Authorization header.
     */
    @Volatile
    var token: String? = null          // 设备 token

    /**
     * Every request URL is this prefix concatenated with the path given to get or post, with no
     * separator added.
     */
    val BASE_URL: String = BuildConfig.BASE_URL

    suspend fun listApps(query: String = "", category: String = "", sort: String = "download"): List<AppItem> =
        withContext(Dispatchers.IO) {
            // sort is always sent and appended as is. query and category are URL-encoded and
            // appended only when not blank; for example, query "a b" with blank category and the
            // default sort gives "?sort=download&q=a+b".
            val path = buildString {
                append("?sort=").append(sort)
                if (query.isNotBlank()) append("&q=").append(urlEncode(query))
                if (category.isNotBlank()) append("&category=").append(urlEncode(category))
            }
            // getJSONObject and getJSONArray throw when "data" or "items" is absent, so a
            // malformed response raises JSONException rather than yielding an empty list.
            val data = get("/api/v1/apps$path").getJSONObject("data")
            val arr = data.getJSONArray("items")
            (0 until arr.length()).map { parseApp(arr.getJSONObject(it)) }
        }

    suspend fun appDetail(id: String): AppItem? = withContext(Dispatchers.IO) {
        val resp = get("/api/v1/apps/$id")
        // optInt returns 0 when code is absent, so only an explicit non-zero code yields null; an
        // HTTP error status still throws from get.
        if (resp.optInt("code") != 0) return@withContext null
        parseApp(resp.getJSONObject("data"))
    }

    suspend fun packageTicket(id: String): PackageTicket = withContext(Dispatchers.IO) {
        // Every field except ticket and ticketExpiresIn is required and throws JSONException when
        // missing; ticket defaults to an empty string and ticketExpiresIn to 0.
        val d = get("/api/v1/apps/$id/download").getJSONObject("data")
        val arr = d.getJSONArray("verifyRequired")
        PackageTicket(
            url = d.getString("url"),
            sizeBytes = d.getLong("sizeBytes"),
            sha256 = d.getString("sha256"),
            signatureSha256 = d.getString("signatureSha256"),
            verifyRequired = (0 until arr.length()).map { arr.getString(it) },
            ticket = d.optString("ticket", ""),
            ticketExpiresIn = d.optInt("ticketExpiresIn", 0)
        )
    }

    /** 手动检测升级：本机 versionCode 低于最新才有更新；null 为已是最新。 */
    suspend fun checkUpdate(id: String, currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        // A response without a "data" object is treated as already up to date.
        val data = get("/api/v1/apps/$id/latest?versionCode=$currentVersionCode").optJSONObject("data")
            ?: return@withContext null
        // A missing versionCode defaults to 0; with current 12, a server value of 12 gives null
        // and 13 gives an UpdateInfo.
        if (data.optInt("versionCode", 0) <= currentVersionCode) return@withContext null  // 未确增量，按最新处理
        UpdateInfo(
            version = data.getString("version"), versionCode = data.getInt("versionCode"),
            sizeBytes = data.getLong("sizeBytes"), changelog = data.optString("changelog", ""),
            sha256 = data.getString("sha256"), signatureSha256 = data.getString("signatureSha256"),
            url = data.getString("url")
        )
    }

    /** 升级检查：上报已装 packageName→versionCode，返回较新的那批。 */
    suspend fun checkUpdates(installed: Map<String, Int>): List<UpdateItem> = withContext(Dispatchers.IO) {
        // An empty map returns at once without any network call.
        if (installed.isEmpty()) return@withContext emptyList()
        // Each map entry becomes {"packageName": k, "versionCode": v} in the array sent under
        // "installed".
        val arr = JSONArray().apply { installed.forEach { (k, v) -> put(JSONObject().put("packageName", k).put("versionCode", v)) } }
        val data = post("/api/v1/checkupdates", JSONObject().put("installed", arr).toString()).optJSONObject("data")
        val ups = data?.optJSONArray("updates") ?: return@withContext emptyList()
        (0 until ups.length()).map {
            val u = ups.getJSONObject(it)
            // Arguments are positional in UpdateItem's constructor order; sha256 becomes an empty
            // string when absent and a blank icon becomes null.
            UpdateItem(u.getString("appId"), u.getString("name"), u.getString("packageName"),
                u.getString("version"), u.getInt("versionCode"), u.getLong("sizeBytes"),
                u.optString("sha256"), u.getString("url"), u.optString("icon").ifBlank { null })
        }
    }

    /** 提交评价，失败返回 false。 */
    suspend fun submitReview(appId: String, rating: Int, content: String): Boolean = withContext(Dispatchers.IO) {
        // Any network or JSON exception turns into false.
        runCatching {
            val body = JSONObject().put("rating", rating).put("content", content).toString()
            val resp = post("/api/v1/apps/$appId/reviews", body)
            // optInt gives 0 for a missing code, so a response without one also counts as success.
            resp.optInt("code") == 0
        }.getOrDefault(false)
    }

    /** 拉取该应用的评价列表。 */
    suspend fun reviews(appId: String): List<Review> = withContext(Dispatchers.IO) {
        runCatching {
            val items = get("/api/v1/apps/$appId/reviews").optJSONObject("data")?.optJSONArray("items")
                ?: return@runCatching emptyList()
            (0 until items.length()).map {
                val r = items.getJSONObject(it)
                // Missing fields fall back to the default nickname, rating 0 and empty strings.
                Review(r.optString("nickname", "匿名用户"), r.optInt("rating"), r.optString("content"), r.optString("ts"), r.optString("reply"))
            }
        }.getOrDefault(emptyList())
    }

    /** 以设备接口取 token：注册设备并返回 (token, nickname)，失败返回 null。 */
    suspend fun registerDevice(deviceId: String, nickname: String, model: String): Pair<String, String>? =
        withContext(Dispatchers.IO) {
            runCatching {
                val resp = post("/api/v1/user/device",
                    JSONObject().put("deviceId", deviceId).put("nickname", nickname).put("model", model).toString())
                // A response without data gives null, and a missing token throws inside
                // runCatching, which also ends as null; the returned nickname falls back to the
                // one sent.
                val d = resp.optJSONObject("data") ?: return@runCatching null
                d.getString("token") to d.optString("nickname", nickname)
            }.getOrNull()
        }

    /** 收藏夹列表。 */
    suspend fun favorites(): List<AppItem> = withContext(Dispatchers.IO) {
        runCatching {
            val arr = get("/api/v1/user/favorites").optJSONObject("data")?.optJSONArray("items")
                ?: return@runCatching emptyList()
            (0 until arr.length()).map { parseApp(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    /** 添加/取消收藏。 */
    suspend fun setFavorite(appId: String, add: Boolean): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // The flag picks the action string "add" or "remove".
            val body = JSONObject().put("appId", appId).put("action", if (add) "add" else "remove").toString()
            post("/api/v1/user/favorites", body).optInt("code") == 0
        }.getOrDefault(false)
    }

    /** 拉取公告/消息。 */
    suspend fun messages(): List<Msg> = withContext(Dispatchers.IO) {
        runCatching {
            val arr = get("/api/v1/messages").optJSONObject("data")?.optJSONArray("items")
                ?: return@runCatching emptyList()
            (0 until arr.length()).map {
                val m = arr.getJSONObject(it)
                // level defaults to "normal"; the other fields default to empty strings.
                Msg(m.optString("id"), m.optString("title"), m.optString("content"), m.optString("level", "normal"), m.optString("ts"))
            }
        }.getOrDefault(emptyList())
    }

    /** 搜索联想：返回 (应用候选 id/name, 热词)。 */
    suspend fun suggest(q: String): Pair<List<Pair<String, String>>, List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            // Missing data yields two empty lists, the same pair used as the fallback on any
            // exception.
            val data = get("/api/v1/search/suggest?q=${urlEncode(q)}").optJSONObject("data") ?: return@runCatching Pair(emptyList<Pair<String, String>>(), emptyList<String>())
            // An app entry without "id" throws, which discards the whole result through
            // runCatching rather than skipping that one entry.
            val apps = data.optJSONArray("apps")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).let { x -> x.getString("id") to x.optString("name") } } } ?: emptyList()
            val words = data.optJSONArray("words")?.let { w -> (0 until w.length()).map { w.getString(it) } } ?: emptyList()
            Pair(apps, words)
        }.getOrDefault(Pair(emptyList<Pair<String, String>>(), emptyList<String>()))
    }

    // 写出 JSON 请求体后读取响应。
    fun post(path: String, payload: String): JSONObject {
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 8 s to connect and 12 s to read.
            requestMethod = "POST"; connectTimeout = 8000; readTimeout = 12000; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            // The body must be written before inputStream is read. Reading the input stream gets
            // the response, and HttpURLConnection throws IOException there for an HTTP error
            // status.
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(payload) }
            // The whole response is read as UTF-8 text, then parsed; text that is not a JSON
            // object throws JSONException.
            val text = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() }
            return JSONObject(text)
        } finally { conn.disconnect() }
    }

    fun get(path: String): JSONObject {
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 8000; readTimeout = 12000
            setRequestProperty("Accept", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }  // 有 token 才带
        }
        try {
            // As in post, an HTTP error status throws here instead of returning a body.
            val text = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() }
            return JSONObject(text)
        } finally {
            // disconnect runs on both success and failure, so the connection is closed either way.
            conn.disconnect()
        }
    }

    fun parseApp(o: JSONObject): AppItem {
        // permissions is optional and becomes an empty list when absent, but each present entry
        // needs name and purpose or parsing throws.
        val perms = o.optJSONArray("permissions")
        val permissions = perms?.let { a ->
            (0 until a.length()).map {
                val p = a.getJSONObject(it)
                PermissionItem(p.getString("name"), p.getString("purpose"), p.optBoolean("required", false))
            }
        } ?: emptyList()
        // Only id, name and packageName are required. minSdk defaults to 26, ratingAvg to 0.0 and
        // channel to "internal", a blank icon becomes null, and the rest fall back to 0, false or
        // empty strings.
        return AppItem(
            id = o.getString("id"),
            name = o.getString("name"),
            packageName = o.getString("packageName"),
            category = o.optString("category"),
            developer = o.optString("developer"),
            developerVerified = o.optBoolean("developerVerified"),
            beianNo = o.optString("beianNo"),
            version = o.optString("version"),
            sizeBytes = o.optLong("sizeBytes"),
            minSdk = o.optInt("minSdk", 26),
            abi = o.optString("abi"),
            ageRating = o.optString("ageRating"),
            summary = o.optString("summary"),
            permissions = permissions,
            ratingAvg = o.optDouble("ratingAvg", 0.0),
            ratingCount = o.optInt("ratingCount"),
            downloadCount = o.optLong("downloadCount"),
            iconUrl = o.optString("icon").ifBlank { null },
            channel = o.optString("channel", "internal")   // 渠道来源，缺省 internal
        )
    }

    /**
     * Encodes in form style: spaces become "+", and non-ASCII characters become percent escapes of
     * their UTF-8 bytes.
     */
    fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")
}
