/*
 * Holds the sampling cadence and a parser for "key: N kB" status lines.
 */
package com.daltenor.app

object SentinelSampling {
    const val INTERVAL_MS = 90_000L
    const val EARLY_TOLERANCE_MS = 5_000L

    fun parseStatusKb(status: String, key: String): Long? =
        status
            .lines()
            .firstOrNull { it.startsWith("$key:") }
            ?.let {
                // Only a positive integer followed by "kB" passes; zero, other units or trailing
                // text give null. Only the first line starting with "key:" is examined.
                Regex("""^${Regex.escape(key)}:\s+([0-9]+)\s+kB\s*$""")
                    .find(it)
                    ?.groupValues
                    ?.get(1)
                    ?.toLongOrNull()
                    ?.takeIf { value -> value > 0 }
            }

    /**
     * A last time of 0 means never sampled. Otherwise a sample is due once 85,000 ms (90,000 −
     * 5,000) have passed.
     */
    fun isDue(nowMs: Long, lastSampledMs: Long): Boolean =
        lastSampledMs == 0L || nowMs - lastSampledMs >= INTERVAL_MS - EARLY_TOLERANCE_MS
}
