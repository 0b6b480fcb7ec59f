/*
 * Wraps the native core library as a Kotlin singleton that other code calls once it has been
 * loaded through loadLibrary. While isLoaded is false, some calls throw from ensureLoaded, and
 * others return a fallback such as null, 0, -1 or false. The native build may lack newer entry
 * points, so optional calls catch UnsatisfiedLinkError and report that as null or -1. Lane and
 * rule-set calls also check jniAbiVersion, which is cached after its first query, against the
 * CoreHostProtocol thresholds. The VPN protect flags are recorded in VpnProtectContract even
 * before loading and replayed right after the load, so they may be set before or after
 * loadLibrary. Most string queries trim their result and turn a blank result into null.
 */
package com.jalvirix.app

import android.os.ParcelFileDescriptor
import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.RelayVpnService
import com.daltenor.app.VpnProtectContract
import com.daltenor.app.corehost.CoreHostProtocol
import n1.FdHandoff
import org.json.JSONObject

object RustCore {
    private const val TAG = "RustCore"

    /**
     * Set only after System.loadLibrary succeeds and never reset; volatile so a load on one thread
     * is seen by the guards running on other threads.
     */
    @Volatile
    private var isLoaded = false

    /**
     * 0 means not yet queried; jniAbiVersion stores a value of at least 1 here and then returns it
     * on later calls without touching native code.
     */
    @Volatile
    private var cachedJniAbi: Int = 0

    /**
     * Lazy-loads the native library.
     * Returns true if the library is loaded successfully.
     */
    fun loadLibrary(): Boolean {
        // A repeat call returns true without loading again or replaying the protect state.
        if (isLoaded) return true
        return try {
            System.loadLibrary("nfxcore")
            isLoaded = true
            // Runs after isLoaded is set, because flags set earlier through setProtectReady or
            // setVpnProtectMode were only recorded, and this pushes them to the core now.
            replayProtectContract()
            NativeDebugLogBridge.i(TAG, "Rust library loaded successfully")
            true
        } catch (e: UnsatisfiedLinkError) {
            NativeDebugLogBridge.e(TAG, "Failed to load Rust library: ${e.message}", e)
            false
        }
    }

    /**
     * Initializes the core's data directory.
     */
    fun init(datDir: String): Int {
        // Throws IllegalStateException when not loaded, unlike the optional calls below that
        // return a fallback; the native code is returned unchanged.
        ensureLoaded()
        val rc = nativeInit(datDir)
        NativeDebugLogBridge.i(TAG, "init(datDir=$datDir) -> $rc")
        return rc
    }

    /**
     * Sets the crash directory.
     */
    fun setCrashDir(path: String): Boolean {
        if (!isLoaded) return false
        return try {
            // Success means a native return of exactly 0; any other code, or a missing entry
            // point, gives false.
            nativeSetCrashDir(path) == 0
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeSetCrashDir unavailable in current core build")
            false
        }
    }

    /**
     * Sets whether file logging is enabled.
     */
    fun setFileLogEnabled(enabled: Boolean): Boolean {
        if (!isLoaded) return false
        return try {
            // The native side takes the flag as 1 or 0.
            val rc = nativeSetFileLogEnabled(if (enabled) 1 else 0)
            NativeDebugLogBridge.i(TAG, "nativeSetFileLogEnabled($enabled) -> $rc")
            rc == 0
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeSetFileLogEnabled unavailable in current core build")
            false
        }
    }

    /**
     * Start the core with the given config JSON.
     */
    fun start(configJson: String): Int {
        ensureLoaded()
        val result = nativeStart(configJson)
        // Only the config length is logged, not its content.
        NativeDebugLogBridge.i(TAG, "start() -> $result (config length: ${configJson.length})")
        return result
    }

    /**
     * Start the core using an already-bound VPN file descriptor.
     */
    fun tunStartWithFd(fd: Int): Int {
        // Stays -1 when the native entry point is missing, which is the value callers treat as the
        // signal to fall back.
        var result = -1
        try {
            // The handoff receives the fd and three steps: the load check, the native start that
            // gets the fd, and a closer that adopts the raw fd into a ParcelFileDescriptor and
            // closes it.
            result = FdHandoff.shared.handoff(
                fd,
                { ensureLoaded() },
                { nativeTunStartWithFd(it) },
                { ParcelFileDescriptor.adoptFd(it).close() }
            )
        } catch (e: UnsatisfiedLinkError) {
            // Caller must fall back when this returns -1.
            NativeDebugLogBridge.w(TAG, "nativeTunStartWithFd unavailable in current core build; caller must fall back", e)
        }
        NativeDebugLogBridge.i(TAG, "nativeTunStartWithFd(fd=$fd) -> $result")
        return result
    }

    fun tunStop() {
        // Silently does nothing when the library was never loaded.
        if (!isLoaded) return
        try {
            nativeTunStop()
            NativeDebugLogBridge.i(TAG, "nativeTunStop")
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeTunStop unavailable in current core build")
        }
    }

    /**
     * Stop the core.
     */
    fun stop(): Int {
        // Throws when not loaded; a missing native entry point is not caught here.
        ensureLoaded()
        val result = nativeStop()
        NativeDebugLogBridge.i(TAG, "stop() -> $result")
        return result
    }

    /**
     * Test node latency.
     * Returns latency in milliseconds, or a negative value on failure.
     */
    fun testNodeLatency(outboundJson: String, timeoutMs: Int = 5000): Long {
        ensureLoaded()
        // No guard against a missing entry point, so a link error reaches the caller.
        return nativeTestNodeLatency(outboundJson, timeoutMs)
    }

    /**
     * Test node latency and return structured JSON string.
     */
    fun testNodeLatencyEx(outboundJson: String, timeoutMs: Int = 5000): String {
        ensureLoaded()
        return try {
            nativeTestNodeLatencyEx(outboundJson, timeoutMs)
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeTestNodeLatencyEx unavailable, falling back to legacy JNI")
            // Puts the plain number into the same JSON keys as the structured result; this legacy
            // call is not guarded itself, so if it is missing too the link error propagates.
            buildLegacyLatencyResult(nativeTestNodeLatency(outboundJson, timeoutMs)).toString()
        }
    }

    /**
     * Check if the core is running.
     */
    fun isRunning(): Boolean {
        if (!isLoaded) return false
        // Only a native value of exactly 1 counts as running, and a missing entry point is not
        // caught.
        return nativeIsRunning() == 1
    }

    fun lifecycleState(): Int? {
        // Returns 0 when not loaded but null when the entry point is missing, so callers can tell
        // the two cases apart.
        if (!isLoaded) return 0
        return try {
            nativeLifecycleState()
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeLifecycleState unavailable in current core build")
            null
        }
    }

    fun queryCapabilities(): String? {
        if (!isLoaded) return null
        return try {
            // Empty or whitespace-only text becomes null, the same result as a missing entry
            // point.
            nativeCapabilities()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeCapabilities unavailable in current JNI build")
            null
        }
    }

    fun jniAbiVersion(): Int {
        // A cached positive value returns at once; 0 is never cached, so a failed load is retried
        // on the next call.
        cachedJniAbi.takeIf { it > 0 }?.let { return it }
        // Unlike the other queries, this loads the library itself; 0 is returned only when that
        // load fails.
        if (!loadLibrary()) return 0
        val abi = try {
            // Native values below 1 are raised to 1, so 0 or -3 both become 1, which keeps 0
            // meaning the library could not load.
            nativeJniAbiVersion().coerceAtLeast(1)
        } catch (_: UnsatisfiedLinkError) {
            // Cores without the ABI query are treated as version 1.
            1
        }
        cachedJniAbi = abi
        return abi
    }

    fun lastError(): String? {
        if (!isLoaded) return null
        return try {
            nativeLastError()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeLastError unavailable in current JNI build")
            null
        }
    }

    fun hydraSubscribe(subscriptionJson: String): Int {
        // Throws when not loaded, whereas hydraSwitch below returns -1 in that case; here -1 means
        // the entry point is missing.
        ensureLoaded()
        return try {
            val result = nativeHydraSubscribe(subscriptionJson)
            NativeDebugLogBridge.i(TAG, "hydraSubscribe() -> $result")
            result
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraSubscribe unavailable in current JNI build")
            -1
        }
    }

    fun hydraSwitch(): Int {
        if (!isLoaded) return -1
        return try {
            nativeHydraSwitch()
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraSwitch unavailable in current JNI build")
            -1
        }
    }

    fun queryHydraStatus(): String? {
        if (!isLoaded) return null
        return try {
            nativeHydraStatus()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeHydraStatus unavailable in current JNI build")
            null
        }
    }

    fun queryRuntimeStatus(): String? {
        if (!isLoaded) return null
        return try {
            nativeRuntimeStatus()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeRuntimeStatus unavailable in current JNI build")
            null
        }
    }

    /**
     * Query download bytes.
     */
    fun queryDownload(): Long {
        // Returns 0 when not loaded; a missing entry point is not caught.
        if (!isLoaded) return 0
        return nativeQueryDownload()
    }

    /**
     * Query upload bytes.
     */
    fun queryUpload(): Long {
        if (!isLoaded) return 0
        return nativeQueryUpload()
    }

    /** Query egress statistics for an outbound tag, or null. */
    fun queryEgressTraffic(tag: String): String? {
        if (!isLoaded) return null
        return try {
            nativeQueryEgressTraffic(tag)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeQueryEgressTraffic unavailable in current core build")
            null
        }
    }

    fun protectStats(): String? {
        if (!isLoaded) return null
        return try {
            // Returned as is, without trimming, and a missing entry point is neither logged nor
            // distinguished from a null result.
            nativeProtectStats()
        } catch (_: UnsatisfiedLinkError) {
            null
        }
    }

    fun setProtectReady(ready: Boolean): Int? {
        // The flag is recorded before the load check so replayProtectContract can push it after
        // loading; null means it was only recorded.
        VpnProtectContract.markServiceReady(ready)
        return if (isLoaded) pushProtectReady(ready) else null
    }

    fun setVpnProtectMode(enabled: Boolean) {
        // Recorded first for the same replay on load; the native result is not returned.
        VpnProtectContract.declareVpnSession(enabled)
        if (isLoaded) pushVpnProtectMode(enabled)
    }

    /**
     * Exposed as a static method for JVM callers and does not check isLoaded; the result is
     * whatever VpnProtectContract.normalize makes of the RelayVpnService result.
     */
    @JvmStatic
    fun protectSocket(fd: Int): Int {
        NativeDebugLogBridge.d(TAG, "protectSocket called with fd=$fd")
        val rc = VpnProtectContract.normalize(RelayVpnService.protectSocketResult(fd))
        NativeDebugLogBridge.d(TAG, "protectSocket fd=$fd result=$rc")
        return rc
    }

    /**
     * Query pending flows buffered on the native side.
     */
    fun queryPendingFlows(max: Int): String? {
        if (!isLoaded) return null
        return try {
            // The limit is clamped to 1..200, so 0 becomes 1 and 500 becomes 200; queryRecentFlows
            // passes its limit through unclamped.
            nativeQueryPendingFlows(max.coerceIn(1, 200))?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeQueryPendingFlows unavailable in current core build")
            null
        }
    }

    fun queryRecentFlows(max: Int): String? {
        if (!isLoaded) return null
        return try {
            nativeQueryRecentFlows(max)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeQueryRecentFlows unavailable in current core build")
            null
        }
    }

    fun acknowledgeUploadedFlows(keysJson: String): Int? {
        if (!isLoaded) return null
        return try {
            // The native code is returned as is; null covers both a library that is not loaded and
            // a missing entry point.
            nativeAcknowledgeUploadedFlows(keysJson)
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeAcknowledgeUploadedFlows unavailable in current core build")
            null
        }
    }

    /**
     * Maps the legacy millisecond value into the structured shape. A raw value of 120 gives ok
     * true with returned_ms and cold_ms both 120, while -1 gives ok false with both -1. The warm
     * and target fields are always null, and used_cold_fallback is always true.
     */
    private fun buildLegacyLatencyResult(raw: Long): JSONObject {
        return JSONObject().apply {
            put("ok", raw >= 0)
            put("returned_ms", raw)
            put("cold_ms", raw)
            put("warm_ms", JSONObject.NULL)
            put("target", JSONObject.NULL)
            put("target_label", JSONObject.NULL)
            put("used_fallback_target", false)
            put("used_cold_fallback", true)
        }
    }

    private fun ensureLoaded() {
        if (!isLoaded) {
            throw IllegalStateException("Rust library not loaded. Call loadLibrary() first.")
        }
    }

    // === ActiveBundle runtime FFI ===
    fun bundleSetClientIdentity(json: String): Int? = bundleAbi("nativeBundleSetClientIdentity") {
        // Bundle calls go through bundleAbi, which has no ABI version gate and does not log
        // results; null means not loaded or a missing entry point.
        nativeBundleSetClientIdentity(json)
    }

    fun bundleSetSessionKey(hex: String): Int? = bundleAbi("nativeBundleSetSessionKey") {
        nativeBundleSetSessionKey(hex)
    }

    fun bundleLoadMany(payload: ByteArray): Int? = bundleAbi("nativeBundleLoadMany") {
        nativeBundleLoadMany(payload)
    }

    fun bundleActivate(bundleId: String): Int? = bundleAbi("nativeBundleActivate") {
        nativeBundleActivate(bundleId)
    }

    fun bundleStatus(): String? = bundleAbi("nativeBundleStatus") {
        nativeBundleStatus()
    }

    fun bundleSetKillSwitch(): Int? = bundleAbi("nativeBundleSetKillSwitch") {
        nativeBundleSetKillSwitch()
    }

    fun bundleClearKillSwitch(): Int? = bundleAbi("nativeBundleClearKillSwitch") {
        nativeBundleClearKillSwitch()
    }

    fun bundleClearRemoteKillSwitch(switchId: String, generation: Long): Int? = bundleAbi("nativeBundleClearRemoteKillSwitch") {
        nativeBundleClearRemoteKillSwitch(switchId, generation)
    }

    fun bundleGetCapability(): String? = bundleAbi("nativeBundleGetCapability") {
        nativeBundleGetCapability()
    }

    fun reloadRouting(configJson: String): Int? = laneAbi("nativeReloadRouting") {
        // Lane calls need the ABI from jniAbiVersion to reach CoreHostProtocol.LANE_SPLIT_JNI_ABI;
        // below that they return null without calling native code.
        nativeReloadRouting(configJson)
    }

    fun reloadRoutingFile(path: String): Int? = laneAbi("nativeReloadRoutingFile") {
        nativeReloadRoutingFile(path)
    }

    fun swapOutbounds(requestJson: String): Int? = laneAbi("nativeSwapOutbounds") {
        nativeSwapOutbounds(requestJson)
    }

    fun terminateOutboundSessions(tag: String): Int? = laneAbi("nativeTerminateOutboundSessions") {
        nativeTerminateOutboundSessions(tag)
    }

    fun reloadRuleSet(requestJson: String): Int? = ruleSetAbi("nativeReloadRuleSet") {
        // Rule-set calls are gated the same way on CoreHostProtocol.RULE_SET_JNI_ABI.
        nativeReloadRuleSet(requestJson)
    }

    /**
     * logResult is off, so the status string is not written to the log, while the Int-returning
     * rule-set calls log their code.
     */
    fun ruleSetStatus(name: String): String? = ruleSetAbi("nativeRuleSetStatus", logResult = false) {
        nativeRuleSetStatus(name)
    }

    fun ruleSetTrim(): Int? = ruleSetAbi("nativeRuleSetTrim") {
        nativeRuleSetTrim()
    }

    fun debugTrigger(action: Int): Int? {
        if (!isLoaded) return null
        return try {
            // Returns null both when not loaded and when the entry point is missing, and neither
            // case is logged.
            nativeDebugTrigger(action)
        } catch (_: UnsatisfiedLinkError) {
            null
        }
    }

    // === JNI native methods ===
    @JvmStatic private external fun nativeInit(datDir: String): Int
    @JvmStatic private external fun nativeSetCrashDir(path: String): Int
    @JvmStatic private external fun nativeSetFileLogEnabled(enabled: Int): Int
    @JvmStatic private external fun nativeStart(configJson: String): Int
    @JvmStatic private external fun nativeTunStartWithFd(fd: Int): Int
    @JvmStatic private external fun nativeTunStop()
    @JvmStatic private external fun nativeStop(): Int
    @JvmStatic private external fun nativeTestNodeLatency(outboundJson: String, timeoutMs: Int): Long
    @JvmStatic private external fun nativeTestNodeLatencyEx(outboundJson: String, timeoutMs: Int): String
    @JvmStatic private external fun nativeIsRunning(): Int
    @JvmStatic private external fun nativeLifecycleState(): Int
    @JvmStatic private external fun nativeCapabilities(): String?
    @JvmStatic private external fun nativeJniAbiVersion(): Int
    @JvmStatic private external fun nativeLastError(): String?
    @JvmStatic private external fun nativeSetProtectReady(ready: Int): Int
    @JvmStatic private external fun nativeHydraSubscribe(subscriptionJson: String): Int
    @JvmStatic private external fun nativeHydraSwitch(): Int
    @JvmStatic private external fun nativeHydraStatus(): String?
    @JvmStatic private external fun nativeRuntimeStatus(): String?
    @JvmStatic private external fun nativeQueryPendingFlows(max: Int): String?
    @JvmStatic private external fun nativeQueryRecentFlows(max: Int): String?
    @JvmStatic private external fun nativeAcknowledgeUploadedFlows(keysJson: String): Int
    @JvmStatic private external fun nativeQueryDownload(): Long
    @JvmStatic private external fun nativeQueryUpload(): Long
    private external fun nativeQueryEgressTraffic(tag: String): String?
    @JvmStatic private external fun nativeSetVpnProtectMode(enabled: Int): Int
    @JvmStatic private external fun nativeProtectStats(): String?
    @JvmStatic private external fun nativeDebugTrigger(action: Int): Int
    @JvmStatic private external fun nativeBundleSetClientIdentity(json: String): Int
    @JvmStatic private external fun nativeBundleSetSessionKey(hex: String): Int
    @JvmStatic private external fun nativeBundleLoadMany(payload: ByteArray): Int
    @JvmStatic private external fun nativeBundleActivate(bundleId: String): Int
    @JvmStatic private external fun nativeBundleStatus(): String?
    @JvmStatic private external fun nativeBundleSetKillSwitch(): Int
    @JvmStatic private external fun nativeBundleClearKillSwitch(): Int
    @JvmStatic private external fun nativeBundleClearRemoteKillSwitch(switchId: String, generation: Long): Int
    @JvmStatic private external fun nativeBundleGetCapability(): String?
    @JvmStatic private external fun nativeReloadRouting(configJson: String): Int
    @JvmStatic private external fun nativeReloadRoutingFile(path: String): Int
    @JvmStatic private external fun nativeSwapOutbounds(requestJson: String): Int
    @JvmStatic private external fun nativeTerminateOutboundSessions(tag: String): Int
    @JvmStatic private external fun nativeReloadRuleSet(requestJson: String): Int
    @JvmStatic private external fun nativeRuleSetStatus(name: String): String?
    @JvmStatic private external fun nativeRuleSetTrim(): Int
    // === End of JNI methods ===

    private fun <T> laneAbi(name: String, call: () -> T): T? {
        // The load check comes first, so jniAbiVersion, which would otherwise load the library
        // itself, is reached only when the library is already loaded.
        if (!isLoaded) return null
        val abi = jniAbiVersion()
        // A core reporting an older ABI gets null here and the native method is never called.
        if (abi < CoreHostProtocol.LANE_SPLIT_JNI_ABI) {
            NativeDebugLogBridge.i(TAG, "$name needs JNI ABI 4 (core=$abi)")
            return null
        }
        return try {
            // Each result, whatever its type, is logged under the native method name before it is
            // returned.
            call().also { NativeDebugLogBridge.i(TAG, "$name rc=$it") }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "$name unavailable in current core build")
            null
        }
    }

    private fun <T> bundleAbi(name: String, call: () -> T): T? {
        // Only the load check applies here; there is no version comparison and no result logging.
        if (!isLoaded) return null
        return try {
            call()
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "$name unavailable in current core build")
            null
        }
    }

    private fun <T> ruleSetAbi(name: String, logResult: Boolean = true, call: () -> T): T? {
        if (!isLoaded) return null
        // Same order as laneAbi: load check, then version gate, then the guarded call.
        val abi = jniAbiVersion()
        if (abi < CoreHostProtocol.RULE_SET_JNI_ABI) {
            NativeDebugLogBridge.i(TAG, "$name needs JNI ABI 5 (core=$abi)")
            return null
        }
        return try {
            call().also { if (logResult) NativeDebugLogBridge.i(TAG, "$name rc=$it") }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "$name unavailable in current core build")
            null
        }
    }

    private fun pushProtectReady(ready: Boolean): Int? {
        return try {
            // Callers check isLoaded before calling; the native side receives 1 or 0, and its code
            // is logged and returned.
            nativeSetProtectReady(if (ready) 1 else 0).also {
                NativeDebugLogBridge.i(TAG, "setProtectReady($ready) -> $it")
            }
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeSetProtectReady unavailable in current core build")
            null
        }
    }

    private fun pushVpnProtectMode(enabled: Boolean) {
        try {
            // The native return code is discarded, so callers cannot see whether the mode was
            // accepted.
            nativeSetVpnProtectMode(if (enabled) 1 else 0)
        } catch (_: UnsatisfiedLinkError) {
            NativeDebugLogBridge.i(TAG, "nativeSetVpnProtectMode unavailable in current core build")
        }
    }

    private fun replayProtectContract() {
        // Re-sends the protect state recorded before the library was loaded.
        if (VpnProtectContract.vpnSession) pushVpnProtectMode(true)
        // Only flags recorded as true are replayed; a false flag sends nothing.
        if (VpnProtectContract.serviceReady) pushProtectReady(true)
    }

}
