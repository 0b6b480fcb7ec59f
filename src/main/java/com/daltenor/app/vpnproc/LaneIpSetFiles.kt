package com.daltenor.app.vpnproc

import java.io.File

/**
 * The fixed on-disk contract of one lane IP-set cache entry inside the
 * lane-ip-rules directory. The bounds here are a pre-read plausibility
 * check only.
 */
object LaneIpSetFiles {
    /** The digest-keyed cache subdirectory. */
    const val DIRECTORY = "lane-ip-rules"

    /** The mutable current-set manifest beside the digest-keyed sets. */
    const val REF_FILE = "ref.json"

    /** The scope recorded for [REF_FILE]. */
    const val SCOPE_FILE = "ref.scope"

    const val V4_RANGE_BYTES = 8L
    const val V6_RANGE_BYTES = 32L
    const val HEADER_BYTES = 16L
    const val MAX_RANGES = 5120L
    /**
     * The largest possible file, with every range IPv6: 16 + 5120 × 32 = 163856 bytes.
     */
    const val MAX_FILE_BYTES = HEADER_BYTES + MAX_RANGES * V6_RANGE_BYTES
    const val MAX_REF_BYTES = 16 * 1024
    private const val MAX_SCOPE_BYTES = 256L

    fun fileName(rawSha256: String): String? =
        if (LaneRuleSetFiles.isSha256Hex(rawSha256)) "lane-ip-$rawSha256.lip" else null

    /** The cache file for [rawSha256] in [directory]. */
    fun fileFor(directory: File, rawSha256: String): File? =
        fileName(rawSha256)?.let { File(directory, it) }

    /**
     * The cached file for [rawSha256] when present with a size within
     * [HEADER_BYTES]..[MAX_FILE_BYTES], else null. Its content is not
     * validated here.
     */
    fun cachedFile(directory: File, rawSha256: String): File? {
        if (!directory.isDirectory) return null
        val candidate = fileFor(directory, rawSha256) ?: return null
        if (!candidate.isFile) return null
        val size = candidate.length()
        // A 16-byte header-only file with zero ranges passes; sizes that match no
        // header-plus-ranges layout are not rejected here.
        if (size < HEADER_BYTES || size > MAX_FILE_BYTES) return null
        return candidate
    }

    /**
     * The trimmed content of [SCOPE_FILE] in [directory], or null when it
     * is absent, oversized, empty, or unreadable.
     */
    fun readScope(directory: File): String? = try {
        val scope = File(directory, SCOPE_FILE)
        // The length is checked before reading, so an oversized scope file is never loaded into
        // memory.
        if (scope.isFile && scope.length() <= MAX_SCOPE_BYTES) {
            val cleaned = scope.readText(Charsets.UTF_8).trim()
            cleaned.ifEmpty { null }
        } else null
    } catch (_: Exception) { null }
}
