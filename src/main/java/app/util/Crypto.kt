/*
 * Hashes the UTF-8 bytes of text one way with SHA-256 and returns the digest as 64 lowercase hex
 * characters.
 */
package app.util

import java.security.MessageDigest

/** One-way encryption of passwords and stamps before they leave the device: SHA-256, in hex. */
object Crypto {
    fun encrypt(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
