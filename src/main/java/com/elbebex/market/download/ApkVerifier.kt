/*
 * Checks a downloaded APK against the values the server registered: the SHA-256 of the file and
 * the SHA-256 of the certificate that signed it (read from the APK's JAR signature). A file that
 * fails either check, or carries no signature, is deleted before the exception is thrown.
 */
package com.elbebex.market.download

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.security.cert.Certificate
import java.util.jar.JarFile

// ============ 逐字节比对摘要 + 签名指纹 ============
object ApkVerifier {

    fun verify(context: Context, file: File, sha256: String, signatureSha256: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        if (!hex(digest.digest()).equals(sha256, ignoreCase = true)) reject(file, "安装包摘要与登记值不一致")
        val signer = runCatching { signerOf(file) }.getOrNull() ?: reject(file, "安装包未签名")
        val fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(signer.encoded))
        if (!fingerprint.equals(signatureSha256, ignoreCase = true)) reject(file, "签名指纹与登记值不一致")
    }

    // 每个条目都要读完才能拿到签名者；任何一个未签名的条目都算未签名。
    private fun signerOf(file: File): Certificate? = JarFile(file, true).use { jar ->
        var cert: Certificate? = null
        for (entry in jar.entries()) {
            if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
            jar.getInputStream(entry).use { it.readBytes() }
            cert = entry.codeSigners?.firstOrNull()?.signerCertPath?.certificates?.firstOrNull() ?: return null
        }
        cert
    }

    private fun reject(file: File, reason: String): Nothing {
        file.delete()
        throw SecurityException(reason)
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
