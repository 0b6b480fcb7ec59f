/*
 * Stand-in for the native engine libnfxcore behind com.jalvirix.app.RustCore's external
 * functions, which this build cannot have. A Robolectric shadow, registered in
 * robolectric.properties for every test and run. It is a small engine of its own: it keeps real
 * state from its inputs (init, start/stop and the lifecycle, 2 = running, last error, the TUN fd
 * it was handed, bundles and the kill switch, rule sets, outbounds and routing, flows) and
 * measures latency with a TCP connect to the outbound's server. It reports JNI ABI 5, so every
 * gated feature is reachable. It moves no traffic: flow records are handed to it with [recordFlow].
 */
package com.daltenor.stubs

import android.os.ParcelFileDescriptor
import com.jalvirix.app.RustCore
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Answers RustCore's native calls inside Robolectric tests from one shared, process-wide engine
 * state, and most calls lock on it. Calls depend on order: nativeInit needs an existing directory
 * before nativeStart is accepted, nativeStart loads outbounds and routing and marks the engine
 * running, and only a running engine takes a TUN fd or an outbound swap. nativeStop clears session
 * state but keeps init, hydra and flow records, while the Robolectric resetter clears everything
 * between tests. Flows given to recordFlow feed both the pending queue, which shrinks on
 * acknowledgment by lowercased flow_id and revision, and the recent list, which the traffic totals
 * sum.
 */
@Implements(RustCore::class)
class ShadowRustCore {
    @Implementation
    fun nativeQueryEgressTraffic(tag: String): String? = synchronized(Engine) {
        val flows = Engine.recent.filter { it.optString("outbound") == tag }
        JSONObject()
            .put("tag", tag)
            .put("upload", flows.sumOf { it.optLong("upload") })
            .put("download", flows.sumOf { it.optLong("download") })
            .toString()
    }

    /** The engine's state; one per process, as the native library's is. */
    private object Engine {
        const val STOPPED = 0
        const val RUNNING = 2

        var initialized = false
        var lifecycle = STOPPED
        var lastError: String? = null
        var tunFd = -1
        var protectMode = false
        var protectReady = false
        var hydra: JSONObject? = null
        val outbounds = LinkedHashMap<String, JSONObject>()
        var routing: JSONObject? = null
        val ruleSets = HashMap<String, JSONObject>()
        val bundles = LinkedHashMap<String, JSONObject>()
        var activeBundle: String? = null
        var killSwitch = false
        var remotePolicy: JSONObject? = null
        var identity: JSONObject? = null
        var sessionKey: String? = null
        val pending = mutableListOf<JSONObject>()
        val recent = mutableListOf<JSONObject>()

        fun fail(rc: Int, error: String): Int {
            lastError = error
            return rc
        }

        fun closeTun() {
            if (tunFd >= 0) runCatching { ParcelFileDescriptor.adoptFd(tunFd).close() }
            tunFd = -1
        }

        /** What an engine holds only while it runs. */
        fun clearSession() {
            closeTun()
            outbounds.clear()
            routing = null
            ruleSets.clear()
            bundles.clear()
            activeBundle = null
            killSwitch = false
            remotePolicy = null
            identity = null
            sessionKey = null
        }

        fun reset() {
            clearSession()
            initialized = false
            lifecycle = STOPPED
            lastError = null
            protectMode = false
            protectReady = false
            hydra = null
            pending.clear()
            recent.clear()
        }

        fun objectOrNull(text: String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

        fun setOutbounds(array: JSONArray?) {
            for (i in 0 until (array?.length() ?: 0)) {
                val outbound = array!!.optJSONObject(i) ?: continue
                outbounds[outbound.optString("tag", "proxy")] = outbound
            }
        }

        /** Milliseconds of one TCP connect to the outbound's server, or -1. */
        fun connectMs(outbound: JSONObject, timeoutMs: Int): Long {
            val host = outbound.optString("server").ifEmpty { return -1 }
            val port = outbound.optInt("server_port", 0).takeIf { it > 0 } ?: return -1
            return try {
                Socket().use { socket ->
                    val started = System.nanoTime()
                    socket.connect(InetSocketAddress(host, port), timeoutMs)
                    (System.nanoTime() - started) / 1_000_000
                }
            } catch (_: Exception) {
                -1
            }
        }

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** Hands the engine a flow it carried: `flow_id`, `record_revision`, `outbound`, `upload`, `download`. */
        @JvmStatic
        fun recordFlow(flow: JSONObject) = synchronized(Engine) {
            Engine.pending += flow
            Engine.recent += flow
        }

        @Resetter
        @JvmStatic
        fun reset() = synchronized(Engine) { Engine.reset() }

        @JvmStatic @Implementation
        fun nativeInit(datDir: String): Int = synchronized(Engine) {
            if (!File(datDir).isDirectory) return Engine.fail(-1, "data directory missing: $datDir")
            Engine.initialized = true
            0
        }

        @JvmStatic @Implementation
        fun nativeSetCrashDir(path: String): Int = if (File(path).isDirectory) 0 else -1

        @JvmStatic @Implementation
        fun nativeSetFileLogEnabled(enabled: Int): Int = 0

        @JvmStatic @Implementation
        fun nativeStart(configJson: String): Int = synchronized(Engine) {
            if (!Engine.initialized) return Engine.fail(-2, "core not initialized")
            if (Engine.lifecycle == Engine.RUNNING) return Engine.fail(-3, "core already running")
            val config = Engine.objectOrNull(configJson) ?: return Engine.fail(-1, "config is not a JSON object")
            Engine.setOutbounds(config.optJSONArray("outbounds"))
            Engine.routing = config.optJSONObject("route")
            Engine.lastError = null
            Engine.lifecycle = Engine.RUNNING
            0
        }

        @JvmStatic @Implementation
        fun nativeTunStartWithFd(fd: Int): Int = synchronized(Engine) {
            if (Engine.lifecycle != Engine.RUNNING) return Engine.fail(-1, "core not running")
            Engine.closeTun()
            Engine.tunFd = fd
            0
        }

        @JvmStatic @Implementation
        fun nativeTunStop() = synchronized(Engine) { Engine.closeTun() }

        @JvmStatic @Implementation
        fun nativeStop(): Int = synchronized(Engine) {
            Engine.clearSession()
            Engine.lifecycle = Engine.STOPPED
            0
        }

        @JvmStatic @Implementation
        fun nativeTestNodeLatency(outboundJson: String, timeoutMs: Int): Long =
            Engine.objectOrNull(outboundJson)?.let { Engine.connectMs(it, timeoutMs) } ?: -1

        @JvmStatic @Implementation
        fun nativeTestNodeLatencyEx(outboundJson: String, timeoutMs: Int): String {
            val outbound = Engine.objectOrNull(outboundJson)
                ?: return JSONObject().put("ok", false).put("error", "outbound is not a JSON object").toString()
            val cold = Engine.connectMs(outbound, timeoutMs)
            val warm = if (cold >= 0) Engine.connectMs(outbound, timeoutMs) else -1
            val returned = if (warm >= 0) warm else cold
            return JSONObject()
                .put("ok", returned >= 0)
                .put("returned_ms", returned)
                .put("cold_ms", cold)
                .put("warm_ms", if (warm >= 0) warm else JSONObject.NULL)
                .put("target", "${outbound.optString("server")}:${outbound.optInt("server_port")}")
                .put("target_label", outbound.optString("tag").ifEmpty { null } ?: JSONObject.NULL)
                .put("used_fallback_target", false)
                .put("used_cold_fallback", warm < 0)
                .toString()
        }

        @JvmStatic @Implementation
        fun nativeIsRunning(): Int = if (Engine.lifecycle == Engine.RUNNING) 1 else 0

        @JvmStatic @Implementation
        fun nativeLifecycleState(): Int = Engine.lifecycle

        @JvmStatic @Implementation
        fun nativeCapabilities(): String? = JSONObject()
            .put("jni_abi", 5)
            .put("features", JSONArray(listOf("lanes", "rule_sets", "bundles", "flows", "latency_ex")))
            .toString()

        @JvmStatic @Implementation
        fun nativeJniAbiVersion(): Int = 5

        @JvmStatic @Implementation
        fun nativeLastError(): String? = Engine.lastError

        @JvmStatic @Implementation
        fun nativeSetProtectReady(ready: Int): Int {
            Engine.protectReady = ready == 1
            return 0
        }

        @JvmStatic @Implementation
        fun nativeHydraSubscribe(subscriptionJson: String): Int = synchronized(Engine) {
            Engine.hydra = Engine.objectOrNull(subscriptionJson) ?: return Engine.fail(-1, "hydra subscription is not JSON")
            0
        }

        @JvmStatic @Implementation
        fun nativeHydraSwitch(): Int = if (Engine.hydra != null) 0 else -1

        @JvmStatic @Implementation
        fun nativeHydraStatus(): String? = synchronized(Engine) {
            JSONObject()
                .put("subscribed", Engine.hydra != null)
                .put("subscription", Engine.hydra ?: JSONObject.NULL)
                .toString()
        }

        @JvmStatic @Implementation
        fun nativeRuntimeStatus(): String? = synchronized(Engine) {
            JSONObject()
                .put("lifecycle", Engine.lifecycle)
                .put("running", Engine.lifecycle == Engine.RUNNING)
                .put("tun_attached", Engine.tunFd >= 0)
                .put("outbounds", JSONArray(Engine.outbounds.keys.toList()))
                .put("routing_loaded", Engine.routing != null)
                .put("protect_mode", Engine.protectMode)
                .toString()
        }

        @JvmStatic @Implementation
        fun nativeQueryPendingFlows(max: Int): String? = synchronized(Engine) {
            JSONArray(Engine.pending.take(max)).toString()
        }

        @JvmStatic @Implementation
        fun nativeQueryRecentFlows(max: Int): String? = synchronized(Engine) {
            JSONArray(Engine.recent.takeLast(max)).toString()
        }

        @JvmStatic @Implementation
        fun nativeAcknowledgeUploadedFlows(keysJson: String): Int = synchronized(Engine) {
            val keys = runCatching { JSONArray(keysJson) }.getOrNull() ?: return Engine.fail(-1, "keys are not a JSON array")
            val acked = (0 until keys.length()).mapNotNull { keys.optJSONObject(it) }
                .map { it.optString("flow_id").lowercase() to it.optLong("record_revision") }
                .toSet()
            val before = Engine.pending.size
            Engine.pending.removeAll { (it.optString("flow_id").lowercase() to it.optLong("record_revision")) in acked }
            before - Engine.pending.size
        }

        @JvmStatic @Implementation
        fun nativeQueryDownload(): Long = synchronized(Engine) { Engine.recent.sumOf { it.optLong("download") } }

        @JvmStatic @Implementation
        fun nativeQueryUpload(): Long = synchronized(Engine) { Engine.recent.sumOf { it.optLong("upload") } }

        @JvmStatic @Implementation
        fun nativeSetVpnProtectMode(enabled: Int): Int {
            Engine.protectMode = enabled == 1
            return 0
        }

        @JvmStatic @Implementation
        fun nativeProtectStats(): String? = JSONObject()
            .put("protect_mode", Engine.protectMode)
            .put("protect_ready", Engine.protectReady)
            .toString()

        /** Built without debug-crash symbols, as a release core is. */
        @JvmStatic @Implementation
        fun nativeDebugTrigger(action: Int): Int = throw UnsatisfiedLinkError("nativeDebugTrigger")

        @JvmStatic @Implementation
        fun nativeBundleSetClientIdentity(json: String): Int = synchronized(Engine) {
            Engine.identity = Engine.objectOrNull(json) ?: return Engine.fail(-1, "client identity is not JSON")
            0
        }

        @JvmStatic @Implementation
        fun nativeBundleSetSessionKey(hex: String): Int = synchronized(Engine) {
            if (hex.isNotEmpty() && (hex.length % 2 != 0 || !hex.all { it in "0123456789abcdefABCDEF" })) {
                return Engine.fail(-1, "session key is not hex")
            }
            Engine.sessionKey = hex.ifEmpty { null }
            0
        }

        @JvmStatic @Implementation
        fun nativeBundleLoadMany(payload: ByteArray): Int = synchronized(Engine) {
            val array = runCatching { JSONArray(String(payload, Charsets.UTF_8)) }.getOrNull()
                ?: return Engine.fail(-1, "bundles are not a JSON array")
            val loaded = (0 until array.length()).map { array.optJSONObject(it) }
            if (loaded.any { it == null || it.optString("id").isEmpty() }) return Engine.fail(-1, "every bundle needs an id")
            loaded.forEach { Engine.bundles[it!!.getString("id")] = it }
            loaded.size
        }

        @JvmStatic @Implementation
        fun nativeBundleActivate(bundleId: String): Int = synchronized(Engine) {
            val bundle = Engine.bundles[bundleId] ?: return Engine.fail(-1, "unknown bundle: $bundleId")
            Engine.activeBundle = bundleId
            bundle.optJSONObject("kill_switch_policy")?.let {
                Engine.remotePolicy = it
                Engine.killSwitch = true
            }
            0
        }

        @JvmStatic @Implementation
        fun nativeBundleStatus(): String? = synchronized(Engine) {
            JSONObject()
                .put("active", Engine.activeBundle ?: JSONObject.NULL)
                .put("bundles", JSONArray(Engine.bundles.keys.toList()))
                .put("kill_switch_engaged", Engine.killSwitch)
                .put("identity_set", Engine.identity != null)
                .put("session_key_set", Engine.sessionKey != null)
                .apply { Engine.remotePolicy?.let { put("kill_switch_policy", it) } }
                .toString()
        }

        @JvmStatic @Implementation
        fun nativeBundleSetKillSwitch(): Int = synchronized(Engine) {
            Engine.killSwitch = true
            0
        }

        @JvmStatic @Implementation
        fun nativeBundleClearKillSwitch(): Int = synchronized(Engine) {
            if (Engine.remotePolicy != null) return Engine.fail(-1, "kill switch is held by a remote policy")
            Engine.killSwitch = false
            0
        }

        @JvmStatic @Implementation
        fun nativeBundleClearRemoteKillSwitch(switchId: String, generation: Long): Int = synchronized(Engine) {
            val policy = Engine.remotePolicy ?: return Engine.fail(1, "no remote kill switch")
            if (policy.optString("switch_id") != switchId || policy.optLong("sequence") != generation) {
                return Engine.fail(-1, "remote kill switch does not match")
            }
            Engine.remotePolicy = null
            Engine.killSwitch = false
            0
        }

        @JvmStatic @Implementation
        fun nativeBundleGetCapability(): String? = JSONObject()
            .put("bundle_abi", 2)
            .put("kill_switch", true)
            .put("remote_kill_switch", true)
            .toString()

        @JvmStatic @Implementation
        fun nativeReloadRouting(configJson: String): Int = synchronized(Engine) {
            Engine.routing = Engine.objectOrNull(configJson) ?: return Engine.fail(-1, "routing is not a JSON object")
            0
        }

        @JvmStatic @Implementation
        fun nativeReloadRoutingFile(path: String): Int {
            val text = runCatching { File(path).readText() }.getOrNull()
                ?: return synchronized(Engine) { Engine.fail(-1, "routing file unreadable") }
            return nativeReloadRouting(text)
        }

        @JvmStatic @Implementation
        fun nativeSwapOutbounds(requestJson: String): Int = synchronized(Engine) {
            if (Engine.lifecycle != Engine.RUNNING) return Engine.fail(-1, "core not running")
            val outbounds = Engine.objectOrNull(requestJson)?.optJSONArray("outbounds")
                ?: return Engine.fail(-1, "swap request needs outbounds")
            Engine.setOutbounds(outbounds)
            outbounds.length()
        }

        @JvmStatic @Implementation
        fun nativeTerminateOutboundSessions(tag: String): Int = synchronized(Engine) {
            if (tag !in Engine.outbounds) return Engine.fail(-1, "unknown outbound: $tag")
            0
        }

        @JvmStatic @Implementation
        fun nativeReloadRuleSet(requestJson: String): Int = synchronized(Engine) {
            val request = Engine.objectOrNull(requestJson) ?: return Engine.fail(-1, "rule set request is not JSON")
            val name = request.optString("name", "lane-dl")
            val source = request.optJSONObject("source") ?: return Engine.fail(-1, "rule set request needs a source")
            val inline = source.optJSONObject("inline")
            if (inline != null) {
                Engine.ruleSets[name] = JSONObject().put("name", name).put("state", "ready").put("source", "inline")
                    .put("rules", inline.optJSONArray("rules")?.length() ?: 0)
                return 0
            }
            val file = source.optJSONObject("file") ?: return Engine.fail(-1, "unknown rule set source")
            val sha = file.optString("raw_sha256")
            val bytes = runCatching { File(file.optString("path")).readBytes() }.getOrNull()
            val status = JSONObject().put("name", name).put("source", "file").put("target_sha", sha)
            Engine.ruleSets[name]?.optString("current_sha")?.takeIf { it.isNotEmpty() }?.let { status.put("current_sha", it) }
            if (bytes == null || Engine.sha256Hex(bytes) != sha) {
                Engine.ruleSets[name] = status.put("state", "failed")
                return Engine.fail(-1, "rule set file missing or digest mismatch")
            }
            Engine.ruleSets[name] = status.put("state", "ready").put("current_sha", sha)
            0
        }

        /** A running engine without a loaded set runs the inline rules its config carries. */
        @JvmStatic @Implementation
        fun nativeRuleSetStatus(name: String): String? = synchronized(Engine) {
            Engine.ruleSets[name]?.toString()
                ?: if (Engine.lifecycle == Engine.RUNNING) {
                    JSONObject().put("name", name).put("state", "ready").put("source", "inline").toString()
                } else {
                    null
                }
        }

        @JvmStatic @Implementation
        fun nativeRuleSetTrim(): Int = synchronized(Engine) { Engine.ruleSets.count { it.value.optString("source") == "file" } }
    }
}
