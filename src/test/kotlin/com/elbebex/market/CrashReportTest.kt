/*
 * Crash reporting (job 22): MarketApp's handler posts an uncaught exception to /api/v1/crash and
 * drops the sent record from its queue, keeping older unsent ones; a record queued before start is
 * resent by onCreate.
 * Robolectric's own handler sits under MarketApp's: it only logs, so the test process survives.
 */
package com.elbebex.market

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    init { TestBackend.url() }

    private val app = ApplicationProvider.getApplicationContext<MarketApp>()
    private val pending = File(app.filesDir, "crash-pending.jsonl")

    private fun reported(msg: String) = TestBackend.crashFile.let { it.exists() && it.readText().contains(msg) }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(cond())
    }

    @Test
    fun uncaughtExceptionIsReported() {
        val msg = "boom-" + UUID.randomUUID()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException(msg))
        waitFor { reported(msg) && pending.exists() && pending.length() == 0L }
    }

    @Test
    fun sentCrashLeavesOlderUnsentRecordsQueued() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val older = "older-" + UUID.randomUUID()
        TestBackend.stop()
        try {
            handler.uncaughtException(Thread.currentThread(), IllegalStateException(older))
        } finally {
            TestBackend.restart()
        }
        val msg = "boom-" + UUID.randomUUID()
        handler.uncaughtException(Thread.currentThread(), IllegalStateException(msg))
        waitFor { reported(msg) && !pending.readText().contains(msg) }
        assertEquals(1, pending.readLines().count { it.contains(older) })
    }

    @Test
    fun queuedCrashIsResentOnStart() {
        val msg = "queued-" + UUID.randomUUID()
        pending.writeText("""{"version":"1.1.0","message":"$msg"}""" + "\n")
        app.onCreate()
        waitFor { reported(msg) && pending.length() == 0L }
    }
}
