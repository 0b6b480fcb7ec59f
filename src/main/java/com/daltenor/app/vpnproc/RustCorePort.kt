/*
 * Implements CorePort by forwarding calls to the RustCore JNI bridge. Most methods pass their
 * arguments straight to the matching RustCore call and return its value unchanged. Some names
 * differ, such as the query-prefixed status calls. Two methods break the pattern:
 * ensureInitialized delegates to CoreRuntimeBootstrap with the held Context, and stop first checks
 * RustCore.loadLibrary. The class holds no state besides the Context.
 */
package com.daltenor.app.vpnproc

import android.content.Context
import com.jalvirix.app.RustCore
import com.daltenor.app.CoreRuntimeBootstrap

/** Default [CorePort] backed by the Rust JNI bridge. */
internal class RustCorePort(
    private val context: Context,
) : CorePort {
    /**
     * The constructor's Context is used only here.
     */
    override fun ensureInitialized() = CoreRuntimeBootstrap.ensureCoreInitialized(context)

    override fun lastError(): String? = RustCore.lastError()

    override fun jniAbiVersion(): Int = RustCore.jniAbiVersion()

    override fun capabilities(): String? = RustCore.queryCapabilities()

    override fun runtimeStatus(): String? = RustCore.queryRuntimeStatus()

    override fun egressTraffic(tag: String): String? = RustCore.queryEgressTraffic(tag)

    override fun lifecycleState(): Int? = RustCore.lifecycleState()

    override fun isRunning(): Boolean = RustCore.isRunning()

    /**
     * A block body, so any value RustCore returns is dropped and the port reports nothing back.
     */
    override fun setVpnProtectMode(enabled: Boolean) {
        RustCore.setVpnProtectMode(enabled)
    }

    /**
     * Typed as a plain Int, unlike the Int? results of most control calls in this class, so this
     * port never returns null for start.
     */
    override fun start(configJson: String): Int = RustCore.start(configJson)

    /**
     * When loadLibrary returns false, stop returns null without calling RustCore.stop, so callers
     * can tell "not attempted" apart from a native result code.
     */
    override fun stop(): Int? = if (RustCore.loadLibrary()) RustCore.stop() else null

    override fun pendingFlows(limit: Int): String? = RustCore.queryPendingFlows(limit)

    override fun recentFlows(limit: Int): String? = RustCore.queryRecentFlows(limit)

    override fun acknowledgeUploadedFlows(keysJson: String): Int? = RustCore.acknowledgeUploadedFlows(keysJson)

    override fun reloadRouting(configJson: String): Int? = RustCore.reloadRouting(configJson)

    override fun reloadRoutingFile(path: String): Int? = RustCore.reloadRoutingFile(path)

    override fun bundleSetClientIdentity(identityJson: String): Int? = RustCore.bundleSetClientIdentity(identityJson)

    override fun bundleSetSessionKey(hex: String): Int? = RustCore.bundleSetSessionKey(hex)

    override fun bundleLoadMany(payload: ByteArray): Int? = RustCore.bundleLoadMany(payload)

    override fun bundleActivate(bundleId: String): Int? = RustCore.bundleActivate(bundleId)

    override fun bundleClearKillSwitch(): Int? = RustCore.bundleClearKillSwitch()

    override fun bundleSetKillSwitch(): Int? = RustCore.bundleSetKillSwitch()

    override fun bundleStatus(): String? = RustCore.bundleStatus()

    /**
     * The port name drops the Get of RustCore.bundleGetCapability.
     */
    override fun bundleCapability(): String? = RustCore.bundleGetCapability()

    /**
     * The expected switch id and sequence are passed through untouched; any check against them
     * happens inside RustCore.
     */
    override fun bundleClearRemoteKillSwitch(
        expectedSwitchId: String,
        expectedSequence: Long,
    ): Int? = RustCore.bundleClearRemoteKillSwitch(expectedSwitchId, expectedSequence)

    override fun ruleSetStatus(name: String): String? = RustCore.ruleSetStatus(name)

    override fun reloadRuleSet(requestJson: String): Int? = RustCore.reloadRuleSet(requestJson)

    override fun ruleSetTrim(): Int? = RustCore.ruleSetTrim()

    override fun swapOutbounds(requestJson: String): Int? = RustCore.swapOutbounds(requestJson)

    override fun terminateOutboundSessions(tag: String): Int? =
        RustCore.terminateOutboundSessions(tag)

    /**
     * Maps to testNodeLatency and returns a plain Long. The Ex variant below returns a nullable
     * String from testNodeLatencyEx instead.
     */
    override fun testLatency(outboundJson: String, timeoutMs: Int): Long =
        RustCore.testNodeLatency(outboundJson, timeoutMs)

    override fun testLatencyEx(outboundJson: String, timeoutMs: Int): String? =
        RustCore.testNodeLatencyEx(outboundJson, timeoutMs)

    override fun hydraSubscribe(subscriptionJson: String): Int =
        RustCore.hydraSubscribe(subscriptionJson)

    override fun hydraStatus(): String? =
        RustCore.queryHydraStatus()

    override fun debugTrigger(trigger: Int): Int? = RustCore.debugTrigger(trigger)
}
