package com.daltenor.app.corehost

import org.json.JSONObject

/**
 * The envelope shared by the UI and the core host: message keys, method
 * names, reply codes and per-method UI timeouts.
 *
 * Every message is a JSON object. New messages carry the envelope version
 * under `v`; a missing `v` reads as [VERSION].
 */
object CoreHostProtocol {

    /** Envelope version stamped on new messages. */
    const val VERSION = 1

    // ---- envelope keys -------------------------------------------------------
    const val KEY_V = "v"
    const val KEY_TYPE = "type"
    const val KEY_NAME = "name"
    const val KEY_METHOD = "method"
    const val KEY_REQUEST_ID = "request_id"
    const val KEY_CODE = "code"
    const val KEY_MESSAGE = "message"
    const val KEY_EPOCH = "epoch"
    const val KEY_GENERATION = "generation"
    const val KEY_PAYLOAD_LEN = "payload_len"
    const val KEY_PAYLOAD_SHA256 = "payload_sha256"
    const val LANE_JNI_INPUT_MAX_BYTES = 262_144

    // ---- event names ---------------------------------------------------------
    const val EVENT_BUNDLE_STATUS = "bundle_status"
    const val EVENT_ENGINE_READY = "engine_ready"
    const val EVENT_STATUS = "status"

    // ---- host error strings ---------------------------------------------------
    const val ERROR_HOST_UNAVAILABLE = "core_host_unavailable"
    const val ERROR_HOST_DIED = "core_host_died"
    const val ERROR_HOST_TIMEOUT = "core_host_timeout"

    // ---- vocabulary: methods -------------------------------------------------
    const val M_CONNECT = "connect"
    const val M_CONSENT_RESULT = "consent_result"
    const val M_CONSENT_PENDING = "consent_pending"
    const val M_DISCONNECT = "disconnect"
    const val M_SENTINEL_UPDATE = "sentinel.update"
    const val M_UI_FOREGROUND = "ui.foreground"

    const val M_BUNDLE_STATUS = "bundle.status"
    const val M_BUNDLE_CAPABILITY = "bundle.capability"
    const val M_BUNDLE_LOAD_MANY = "bundle.load_many"
    const val M_BUNDLE_ACTIVATE = "bundle.activate"
    const val M_BUNDLE_SET_KILL_SWITCH = "bundle.set_kill_switch"
    const val M_BUNDLE_CLEAR_KILL_SWITCH = "bundle.clear_kill_switch"
    const val M_BUNDLE_CLEAR_REMOTE_KILL_SWITCH = "bundle.clear_remote_kill_switch"
    const val M_BUNDLE_SET_CLIENT_IDENTITY = "bundle.set_client_identity"
    const val M_BUNDLE_SET_SESSION_KEY = "bundle.set_session_key"
    const val M_BUNDLE_RELEASE_LATCH = "bundle.release_latch"
    const val M_ENGINE_READY_ACK = "engine_ready.ack"

    const val M_QUERY_LAST_ERROR = "query.last_error"
    const val M_QUERY_RUNTIME_STATUS = "query.runtime_status"
    const val M_QUERY_HYDRA_STATUS = "query.hydra_status"
    const val M_QUERY_EGRESS_TRAFFIC = "query.egress_traffic"
    const val M_QUERY_TRAFFIC_SPEED = "query.traffic_speed"
    const val M_QUERY_RECENT_FLOWS = "query.recent_flows"
    const val M_QUERY_PENDING_FLOWS = "query.pending_flows"
    const val M_ACKNOWLEDGE_UPLOADED_FLOWS = "command.acknowledge_uploaded_flows"
    const val M_QUERY_CAPABILITIES = "query.capabilities"

    const val M_PROBE_LATENCY = "probe.latency"
    const val M_PROBE_LATENCY_EX = "probe.latency_ex"

    const val M_DEBUG_TRIGGER = "debug.trigger"
    const val M_DEBUG_SET = "debug.set"
    const val M_DEBUG_TAIL = "debug.tail"
    const val M_DEBUG_CLEAR = "debug.clear"

    // ---- vocabulary: reply codes ---------------------------------------------
    // Sent as their wire string.
    enum class Code(val wire: String) {
        OK("OK"),
        UNSUPPORTED("UNSUPPORTED"),
        INVALID_ARGUMENT("INVALID_ARGUMENT"),
        BUSY("BUSY"),
        KILL_SWITCH_REFUSED("KILL_SWITCH_REFUSED"),
        STALE("STALE"),
        TEARDOWN_PENDING("TEARDOWN_PENDING"),
        CORE_START_FAILED("CORE_START_FAILED"),
        CORE_NOT_RUNNING("CORE_NOT_RUNNING"),
        PAYLOAD_TOO_LARGE("PAYLOAD_TOO_LARGE"),
        INTERNAL("INTERNAL"),
        /** Mapped to `core_host_timeout` by [hostErrorString]. */
        IPC_TIMEOUT("IPC_TIMEOUT"),
        /** Mapped to `core_host_died` by [hostErrorString]. */
        HOST_DIED("HOST_DIED"),
        /** Mapped to `core_host_unavailable` by [hostErrorString]. */
        HOST_UNAVAILABLE("HOST_UNAVAILABLE"),
        ;

        companion object {
            /** Unknown wires read as [INTERNAL]. */
            fun fromWire(wire: String?): Code = entries.find { it.wire == wire } ?: INTERNAL
        }
    }

    // ---- envelope helpers ----------------------------------------------------

    /** A reply envelope with `code` and, when non-empty, `message`. */
    fun reply(code: Code, message: String? = null): JSONObject = newMessage().apply {
        put(KEY_CODE, code.wire)
        // An empty message is left out, so readers cannot tell it apart from no message.
        if (!message.isNullOrEmpty()) put(KEY_MESSAGE, message)
    }

    fun ok(): JSONObject = reply(Code.OK)

    // Null, missing and empty values all read as null.
    fun optStringOrNull(obj: JSONObject, key: String): String? =
        if (obj.has(key) && !obj.isNull(key)) obj.optString(key).takeIf { it.isNotEmpty() } else null

    /**
     * A null method is reported with the text "null".
     */
    fun unsupported(method: String?): JSONObject =
        reply(Code.UNSUPPORTED, "unsupported method: ${method ?: "null"}")

    /**
     * The host error string for host-loss codes, or null for every other code.
     */
    fun hostErrorString(code: Code): String? = when (code) {
        Code.HOST_UNAVAILABLE -> ERROR_HOST_UNAVAILABLE
        Code.HOST_DIED -> ERROR_HOST_DIED
        Code.IPC_TIMEOUT -> ERROR_HOST_TIMEOUT
        else -> null
    }

    /**
     * Absent, null or non-positive values read as null.
     */
    fun optPositiveLong(obj: JSONObject, key: String): Long? =
        if (obj.has(key) && !obj.isNull(key)) obj.optLong(key, 0L).takeIf { it > 0 } else null

    /**
     * The envelope version of a message: the explicit `v` when present and at
     * least 1, else [VERSION].
     */
    fun versionOf(message: JSONObject?): Int {
        if (message == null || !message.has(KEY_V)) return VERSION
        // A v of 0 or below, or one that does not read as a number, also gives VERSION; for
        // example v = 0 reads as 1.
        return message.optInt(KEY_V, VERSION).takeIf { it >= 1 } ?: VERSION
    }

    /** The reply code of a message; a missing message or unknown code reads as [Code.INTERNAL]. */
    fun codeOf(message: JSONObject?): Code =
        message?.optString(KEY_CODE, "")?.let { Code.fromWire(it) } ?: Code.INTERNAL

    /** True for a reply whose own code is OK. */
    fun isOk(message: JSONObject?): Boolean = codeOf(message) == Code.OK

    /** True when [method] is part of [METHODS]. */
    fun isKnownMethod(method: String?): Boolean = method != null && method in METHODS

    /** A fresh outbound message stamped with the envelope version. */
    fun newMessage(): JSONObject = JSONObject().put(KEY_V, VERSION)

    // ---- decode --------------------------------------------------------------

    /**
     * Parses a wire string. Blank or malformed input yields a fresh envelope
     * instead of throwing.
     */
    fun decode(wire: String?): JSONObject {
        // The fallback envelope holds only v, so codeOf reads it as INTERNAL and isOk returns
        // false.
        if (wire.isNullOrBlank()) return newMessage()
        return try {
            // A top-level array or other non-object text throws here and is caught.
            JSONObject(wire)
        } catch (e: Exception) {
            newMessage()
        }
    }

    // ---- lane commands -------------------------------------------------------

    const val M_LANE_SWAP_OUTBOUNDS = "lane.swap_outbounds"
    const val M_LANE_RELOAD_ROUTING = "lane.reload_routing"
    const val M_LANE_TERMINATE = "lane.terminate_outbound_sessions"
    const val M_LANE_RELOAD_RULE_SET = "lane.reload_rule_set"
    const val M_LANE_RULE_SET_STATUS = "lane.rule_set_status"
    const val M_QUERY_JNI_ABI = "query.jni_abi"

    const val LANE_SPLIT_JNI_ABI = 4

    /** Rule-set names accepted by [ruleSetNameOf]. */
    const val LANE_RULE_SET_NAME = "lane-dl"
    const val LANE_IP_RULE_SET_NAME = "lane-ip"

    /**
     * ruleSetNameOf accepts exactly these names; any other string yields null.
     */
    val RULE_SET_NAMES = setOf(LANE_RULE_SET_NAME, LANE_IP_RULE_SET_NAME)

    /**
     * [LANE_RULE_SET_NAME] for a missing value, the name itself when it is in
     * [RULE_SET_NAMES], and null for any other string or a non-string value.
     */
    fun ruleSetNameOf(value: Any?): String? = when (value) {
        // JSON null arrives as JSONObject.NULL rather than Kotlin null, so both mean "not given"
        // and select the default name.
        null, JSONObject.NULL -> LANE_RULE_SET_NAME
        is String -> value.takeIf { it in RULE_SET_NAMES }
        else -> null
    }

    // ---- method vocabulary and timeouts --------------------------------------

    /** Methods treated as passive observations. */
    val PASSIVE_METHODS = setOf(
        M_BUNDLE_STATUS, M_QUERY_TRAFFIC_SPEED, M_SENTINEL_UPDATE, M_UI_FOREGROUND,
    )

    /** Methods sent without waiting for a reply. */
    val FIRE_AND_FORGET = setOf(M_SENTINEL_UPDATE, M_UI_FOREGROUND)
    /**
     * Every method name in the protocol; see [isKnownMethod].
     */
    val METHODS = setOf(
        M_CONNECT, M_CONSENT_RESULT, M_CONSENT_PENDING, M_DISCONNECT,
        M_QUERY_LAST_ERROR, M_QUERY_RUNTIME_STATUS, M_QUERY_CAPABILITIES,
        M_QUERY_HYDRA_STATUS, M_QUERY_EGRESS_TRAFFIC, M_QUERY_TRAFFIC_SPEED,
        M_QUERY_RECENT_FLOWS, M_QUERY_PENDING_FLOWS,
        M_ACKNOWLEDGE_UPLOADED_FLOWS,
        M_PROBE_LATENCY, M_PROBE_LATENCY_EX,
        M_DEBUG_SET, M_DEBUG_TAIL, M_DEBUG_CLEAR, M_DEBUG_TRIGGER,
        M_SENTINEL_UPDATE, M_UI_FOREGROUND,
        M_BUNDLE_STATUS, M_BUNDLE_CAPABILITY, M_BUNDLE_LOAD_MANY, M_BUNDLE_ACTIVATE,
        M_BUNDLE_SET_KILL_SWITCH, M_BUNDLE_CLEAR_KILL_SWITCH,
        M_BUNDLE_CLEAR_REMOTE_KILL_SWITCH, M_BUNDLE_SET_CLIENT_IDENTITY,
        M_BUNDLE_SET_SESSION_KEY, M_BUNDLE_RELEASE_LATCH, M_ENGINE_READY_ACK,
        M_LANE_SWAP_OUTBOUNDS, M_LANE_RELOAD_ROUTING,
        M_LANE_TERMINATE, M_QUERY_JNI_ABI, M_LANE_RELOAD_RULE_SET, M_LANE_RULE_SET_STATUS,
    )

    /** Methods that carry a large payload. */
    val PAYLOAD_METHODS = setOf(
        M_CONNECT, M_BUNDLE_LOAD_MANY, M_LANE_SWAP_OUTBOUNDS, M_LANE_RELOAD_ROUTING,
        M_LANE_RELOAD_RULE_SET,
    )

    const val LANE_RELOAD_JNI_INPUT_MAX_BYTES = 16 * 1024 * 1024

    const val RULE_SET_JNI_ABI = 5

    const val RULE_SET_JNI_INPUT_MAX_BYTES = 64 * 1024

    const val RETAINED_FLOW_JNI_ABI = 3

    /** How long the UI waits for a reply to [method]. */
    fun uiTimeoutMs(method: String, args: JSONObject): Long = when (method) {
        // Any method not listed below waits 3000 ms.
        M_CONNECT -> 30_000L
        M_LANE_SWAP_OUTBOUNDS -> 15_000L
        M_LANE_RELOAD_ROUTING -> 15_000L
        // Probes run for the requested duration (clamped); allow twice that plus margin.
        M_PROBE_LATENCY, M_PROBE_LATENCY_EX -> {
            // Example: timeout_ms 100 clamps to 500 and waits 6000 ms; the default 5000 waits
            // 15000 ms; 200000 clamps to 120000 and waits 245000 ms. A non-numeric value falls
            // back to 5000.
            val duration = args.optLong("timeout_ms", 5_000L).coerceIn(500L, 120_000L)
            duration * 2 + 5_000L
        }
        M_BUNDLE_LOAD_MANY -> 20_000L
        M_BUNDLE_ACTIVATE -> 10_000L
        M_LANE_RELOAD_RULE_SET -> 5_000L
        M_DISCONNECT -> 10_000L
        M_BUNDLE_SET_KILL_SWITCH,
        M_BUNDLE_CLEAR_KILL_SWITCH,
        M_BUNDLE_CLEAR_REMOTE_KILL_SWITCH -> 10_000L
        M_BUNDLE_SET_CLIENT_IDENTITY, M_BUNDLE_SET_SESSION_KEY,
        M_LANE_TERMINATE -> 5_000L
        M_LANE_RULE_SET_STATUS -> 5_000L
        M_CONSENT_RESULT -> 5_000L
        else -> 3_000L
    }
}
