/*
 * Starts stubs/market-server once per test JVM on a free local port and points the app at it
 * through the market.baseUrl setting. A URL given on the command line is used as it is.
 */
package com.elbebex.market

import java.io.File
import java.util.concurrent.TimeUnit

object TestBackend {
    private const val PROCESS = "market.test.server"
    val crashFile: File = File("target/market-server-crash.jsonl").absoluteFile

    /** The backend URL; the stand-in is started on first use. */
    fun url(): String = synchronized(System.getProperties()) {
        System.getProperty("market.baseUrl") ?: start(0)
    }

    /** Stops the stand-in (the app then sees no backend at the same URL). */
    fun stop() = synchronized(System.getProperties()) {
        (System.getProperties()[PROCESS] as? Process)?.apply { destroy(); waitFor(10, TimeUnit.SECONDS) }
        System.getProperties().remove(PROCESS)
    }

    /** Starts it again on the port the app already points at, with fresh state. */
    fun restart() = synchronized(System.getProperties()) {
        stop()
        start(url().substringAfterLast(':').toInt())
    }

    private fun start(port: Int): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/market-server/MarketServer.java", "$port", crashFile.path)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        var line: String?
        do {
            line = out.readLine() ?: error("market-server did not start")
        } while (!line!!.startsWith("MarketServer listening on "))
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        System.getProperties()[PROCESS] = p
        val url = line.substringAfter("listening on ").trim()
        System.setProperty("market.baseUrl", url)
        return url
    }
}
