/*
 * Builds time-ordered version 7 UUID strings: six big-endian timestamp bytes, then random bits
 * with version and variant set, printed as lowercase hex in 8-4-4-4-12 groups. next supplies fresh
 * random bytes, while from is deterministic for given bytes.
 */
package com.dorridor.iam.device

import java.security.SecureRandom

/**
 * Time-ordered UUID (v7).
 */
object Uuid7 {
    private val random = SecureRandom()

    fun next(nowMs: Long): String {
        val rand = ByteArray(10).also { random.nextBytes(it) }
        return from(nowMs, rand)
    }

    /** `rand` is 10 bytes. */
    fun from(nowMs: Long, rand: ByteArray): String {
        val b = ByteArray(16)
        for (i in 0 until 6) b[i] = (nowMs ushr (8 * (5 - i))).toByte() // 48-bit ms, big-endian
        b[6] = ((rand[0].toInt() and 0x0F) or 0x70).toByte()             // version 7
        b[7] = rand[1]
        b[8] = ((rand[2].toInt() and 0x3F) or 0x80).toByte()             // variant 10
        // Bytes 9 to 15 take rand[3] to rand[9], so all ten random bytes are used.
        for (i in 9 until 16) b[i] = rand[i - 6]
        val h = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"
    }
}
