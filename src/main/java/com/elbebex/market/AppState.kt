/*
 * Process-wide volatile flags: the skipped version code and the crash-reported status.
 */
package com.elbebex.market

/** 进程内共享的简单开关 */
object AppState {
    @Volatile var skippedVersionCode: Int = 0   // 用户"忽略此版本"的 versionCode
    @Volatile var lastCrashReported: Boolean = false  // 是否已抓并上报过一次崩溃
}
