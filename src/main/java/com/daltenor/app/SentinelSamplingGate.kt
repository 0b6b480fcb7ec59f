/*
 * Carries one write's admission check: the token the caller sampled under, a supplier for the live
 * token, and when the last accepted write happened.
 */
package com.daltenor.app

/**
 * Admits a sentinel write for one sampling token: only while that token is still current and the
 * last accepted write is at least one sampling interval old.
 */
class SentinelSamplingGate(
    private val token: Long,
    private val currentToken: () -> Long,
    private val lastSampledMs: Long,
) {
    /**
     * Token 0 never passes. The live token is read at check time, so a write sampled under token 3
     * is refused once a restart has made it 4.
     */
    fun accepts(nowMs: Long): Boolean =
        token != 0L && token == currentToken() && SentinelSampling.isDue(nowMs, lastSampledMs)
}
