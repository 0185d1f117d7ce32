/*
 * Installs a process-wide uncaught-exception handler that builds a JSON crash record, appends it
 * as one line to a file in filesDir, then tries a POST before chaining to the previous handler. On
 * every start, a daemon thread resends the queued lines. Each path drops only the lines it sent
 * from the file as it is then, so older unsent records and ones appended meanwhile stay queued.
 * Both paths set AppState.lastCrashReported after a successful delivery.
 */
package com.elbebex.market

import android.app.Application
import android.os.Build
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 全局崩溃捕获：未捕获异常 -> 持久化到本地队列 + 同步上报服务端。
 * 下次启动（或当次）再把队列重发。
 */
class MarketApp : Application() {

    private val pendingFile: File by lazy { File(filesDir, "crash-pending.jsonl") }

    override fun onCreate() {
        super.onCreate()
        // The previous handler is kept so the normal crash flow still runs after capture, and
        // runCatching stops a capture failure from skipping it.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            runCatching { capture(thread, exception) }
            // 交给系统默认处理，走正常崩溃流程
            prev?.uncaughtException(thread, exception)
        }
        // 启动时补发上次未发出的崩溃
        Thread { runCatching { flushPending() } }.apply { isDaemon = true }.start()
    }

    /**
     * Runs on the crashing thread, and the file append comes first so the record survives if the
     * process dies before the send finishes.
     */
    private fun capture(thread: Thread, err: Throwable) {
        val payload = JSONObject().apply {
            put("version", BuildConfig.VERSION_NAME)
            put("versionCode", BuildConfig.VERSION_CODE)
            put("model", Build.MODEL ?: "")
            put("osVersion", Build.VERSION.RELEASE ?: "")
            put("thread", thread.name)
            put("message", (err.message ?: err.javaClass.name).take(500))
            put("stack", err.stackTraceToString().take(8000))
        }.toString()
        runCatching { synchronized(this) { pendingFile.appendText(payload + "\n") } }  // 先落盘
        // 再同步尝试发送，最多等待 4 秒；发出后只删这一条
        val t = Thread { if (send(payload)) runCatching { dropSent(listOf(payload)) }.also { AppState.lastCrashReported = true } }
        // join(4000) bounds the wait, but a send has 3 s connect and 3 s read timeouts and can run
        // longer, so the handler may proceed while the send thread is still running.
        t.start(); t.join(4000)
    }

    /** 重发队列里未成功的崩溃。 */
    private fun flushPending() {
        // Returns early when the file is missing or has zero length.
        if (!pendingFile.exists() || pendingFile.length() == 0L) return
        val lines = pendingFile.readLines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return
        // Sends each line in order; the lines whose send returned false stay queued.
        val sent = lines.filter { send(it) }
        dropSent(sent)
        if (sent.size == lines.size) AppState.lastCrashReported = true
    }

    /** Removes each sent line once from the queue as it is now, so lines appended meanwhile stay. */
    @Synchronized private fun dropSent(sent: List<String>) {
        val remain = pendingFile.readLines().filter { it.isNotBlank() }.toMutableList()
        sent.forEach { remain.remove(it) }
        // Kept lines get a trailing newline so later appends start on a fresh line, and a queue
        // that was fully sent leaves an empty file.
        pendingFile.writeText(remain.joinToString("\n") + if (remain.isEmpty()) "" else "\n")
    }

    /**
     * Any exception, including a timeout, maps to false, and only a 2xx status counts as
     * delivered.
     */
    private fun send(payload: String): Boolean = try {
        val conn = (URL(BuildConfig.BASE_URL + "/api/v1/crash").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 3000; readTimeout = 3000; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            OutputStreamWriter(conn.outputStream, "UTF-8").use { w -> w.write(payload) }
            conn.responseCode in 200..299
        } finally { conn.disconnect() }
    } catch (_: Throwable) { false }
}
