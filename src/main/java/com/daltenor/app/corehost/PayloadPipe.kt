package com.daltenor.app.corehost

import java.security.MessageDigest

/** Digests of the payloads that travel beside host messages. */
object PayloadPipe {
    /** Lowercase SHA-256 hex of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
