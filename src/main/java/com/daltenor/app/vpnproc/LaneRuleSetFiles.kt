package com.daltenor.app.vpnproc

import java.io.File

object LaneRuleSetFiles {
    const val DIRECTORY = "lane-rules"
    const val REF_FILE = "ref.json"
    const val SCOPE_FILE = "ref.scope"

    /** Largest accepted cached rule-set file. */
    const val MAX_RULE_SET_FILE_BYTES: Long = 4_194_304

    /** Largest accepted ref.json. */
    const val MAX_REF_BYTES = 262_144

    /** The lane ref retains at most this many inline rules for the core. */
    const val MAX_INLINE_RULES = 64

    /** ref.scope is a small bounded local text index. */
    private const val MAX_SCOPE_BYTES: Long = 256

    /**
     * Anchored and lowercase-only, so uppercase hex or surrounding text is rejected.
     */
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
    fun fileName(rawSha256: String): String? {
        if (!isSha256Hex(rawSha256)) return null
        // Only a valid hex sha reaches here, so the name has no path separators and stays inside
        // the directory.
        return "lane-dl-$rawSha256.lrb"
    }

    fun fileFor(directory: File, rawSha256: String): File? {
        return fileName(rawSha256)?.let { File(directory, it) }
    }

    /**
     * The cache only needs presence: the file name is keyed on rawSha256,
     * so no hash is recomputed here; only the size bounds are checked.
     */
    fun cachedFile(directory: File, rawSha256: String): File? {
        if (!directory.isDirectory) return null
        val file = fileFor(directory, rawSha256) ?: return null
        // A zero-length file counts as absent. The upper bound of 4_194_304 bytes is inclusive.
        return if (file.isFile && file.length() in 1..MAX_RULE_SET_FILE_BYTES) file else null
    }

    /**
     * ref.scope is the lane identity the lane-rules directory content is
     * attributed to; a missing, empty, unreadable or over-bound file is
     * simply "no attribution".
     */
    fun readScope(directory: File): String? = try {
        val file = File(directory, SCOPE_FILE)
        // The length is checked before reading, so at most 256 bytes are loaded.
        if (file.isFile && file.length() <= MAX_SCOPE_BYTES) {
            // Whitespace-only content is treated the same as a missing file.
            file.readText(Charsets.UTF_8).trim().ifEmpty { null }
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

    fun isSha256Hex(value: String): Boolean = SHA256_HEX.matches(value)
}
