/*
 * Describes the native core's operations as the host uses them: lifecycle, status queries, flow
 * records, routing and rule-set reloads, bundle commands, outbound control, latency probes and
 * debug triggers. Most commands return a nullable Int code or a nullable JSON string. start,
 * testLatency and hydraSubscribe return plain values instead. For the bundle setters,
 * BundleSession treats zero as success and a negative code as failure.
 */
package com.daltenor.app.vpnproc

/** The native core as the session controller, dispatcher and bundle session see it. */
interface CorePort {
    fun ensureInitialized()
    fun lastError(): String?
    fun jniAbiVersion(): Int
    fun capabilities(): String?
    fun runtimeStatus(): String?
    fun egressTraffic(tag: String): String?
    fun lifecycleState(): Int?
    fun isRunning(): Boolean
    fun setVpnProtectMode(enabled: Boolean)
    fun start(configJson: String): Int
    fun stop(): Int?
    fun pendingFlows(limit: Int): String?
    fun recentFlows(limit: Int): String?
    fun acknowledgeUploadedFlows(keysJson: String): Int?
    fun reloadRouting(configJson: String): Int?
    fun reloadRoutingFile(path: String): Int?
    fun bundleSetClientIdentity(identityJson: String): Int?
    fun bundleSetSessionKey(hex: String): Int?
    fun bundleLoadMany(payload: ByteArray): Int?
    fun bundleActivate(bundleId: String): Int?
    fun bundleClearKillSwitch(): Int?
    fun bundleSetKillSwitch(): Int?
    fun bundleStatus(): String?
    fun bundleCapability(): String?
    fun bundleClearRemoteKillSwitch(expectedSwitchId: String, expectedSequence: Long): Int?
    fun ruleSetStatus(name: String): String?
    fun reloadRuleSet(requestJson: String): Int?
    fun ruleSetTrim(): Int?
    fun swapOutbounds(requestJson: String): Int?
    fun terminateOutboundSessions(tag: String): Int?
    fun testLatency(outboundJson: String, timeoutMs: Int): Long
    /**
     * Returns a string result, where testLatency returns a bare Long.
     */
    fun testLatencyEx(outboundJson: String, timeoutMs: Int): String?
    fun hydraSubscribe(subscriptionJson: String): Int
    fun hydraStatus(): String?
    fun debugTrigger(trigger: Int): Int?
}
