/*
 * Immutable record of a package URL, size, two hash strings, required checks and an expiring
 * ticket.
 */
package com.elbebex.market.data

data class PackageTicket(
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
    val signatureSha256: String,
    val verifyRequired: List<String>,
    val ticket: String,
    val ticketExpiresIn: Int
)
