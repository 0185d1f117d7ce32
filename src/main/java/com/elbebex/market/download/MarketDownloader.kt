/*
 * Downloads one APK into getExternalFilesDir(null)/apk (the folder apkCacheSizeMB measures and
 * the FileProvider paths cover), sending the download ticket and reporting progress as it goes.
 */
package com.elbebex.market.download

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// ============ 带票据回源下载 ============
class MarketDownloader(private val context: Context) {

    /**
     * onProgress gets (percent, bytesRead, totalBytes); totalBytes is expectedBytes when the
     * server sends no length. Throws on an HTTP error status or when the byte count differs.
     */
    suspend fun download(
        url: String,
        fileName: String,
        expectedBytes: Long,
        auth: String,
        onProgress: (Int, Long, Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.getExternalFilesDir(null), "apk").apply { mkdirs() }
        val file = File(dir, fileName)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 20000
            if (auth.isNotBlank()) setRequestProperty(TICKET_HEADER, auth)  // 无票据不放行
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("下载失败（HTTP $code）")
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: expectedBytes
            var read = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        onProgress(if (total > 0) (read * 100 / total).toInt().coerceIn(0, 100) else 0, read, total)
                    }
                }
            }
            // 大小与登记值不符：不留半截包
            if (read != expectedBytes) {
                file.delete()
                throw IOException("安装包大小不符（收到 $read 字节，登记 $expectedBytes 字节）")
            }
            file
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** Header that carries the download ticket from ApiClient.packageTicket. */
        const val TICKET_HEADER = "X-Download-Ticket"
    }
}
