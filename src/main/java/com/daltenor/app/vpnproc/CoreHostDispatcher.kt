/*
 * Routes operations named by a string from the core-host channel to a session controller, a native
 * core port, a probe scheduler and platform hooks, and answers each through a reply callback.
 * Query operations run their work on the injected executor, so their replies come from that
 * thread. Command operations call the controller directly and hand it the callback. Fence, limit,
 * key and payload checks answer INVALID_ARGUMENT before the controller is reached, and each failed
 * check replies once and then returns.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.corehost.CoreHostProtocol
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Routes core-host operations to the session controller, the core and the platform. Lane and
 * rule-set arguments are validated by [LaneSplitHost] before they reach the controller.
 */
class CoreHostDispatcher(
    private val controller: VpnSessionController,
    private val core: CorePort,
    private val queries: Executor,
    private val probes: ProbeScheduler,
    private val platform: Platform,
) {

    /**
     * Hooks the dispatcher calls directly: trafficSpeed is destructured as (upload, download), and
     * the result of tcpConnectLatency is used as milliseconds, where legacyLatencyJson treats a
     * negative value as failure.
     */
    interface Platform {
        fun debugBuild(): Boolean
        fun triggerJavaCrash()
        fun debugTail(limit: Int): List<String>
        fun debugClear()
        fun debugSet(enabled: Boolean, expiresInMs: Long)
        fun sentinelUpdate(update: JSONObject)
        fun trafficSpeed(): Pair<Double, Double>
        fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int): Long
    }

    fun status(): JSONObject = controller.statusSnapshot()
    fun hello(msg: JSONObject): JSONObject = controller.hello(msg)

    /**
     * Errors raised by the reply callback are dropped, so a broken channel cannot turn one reply
     * into a second INTERNAL reply. Any throwable from synchronous dispatch work becomes an
     * INTERNAL reply carrying the exception message, or the simple class name when the message is
     * null. Work already handed to the executor is not covered by this catch.
     */
    fun dispatch(op: String?, args: JSONObject, blob: ByteArray?, reply: (JSONObject) -> Unit) {
        val safeReply: (JSONObject) -> Unit = { value ->
            try { reply(value) } catch (_: Throwable) { /* failures while replying are ignored */ }
        }
        try {
            dispatchUnsafe(op, args, blob, safeReply)
        } catch (e: Throwable) {
            safeReply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INTERNAL,
                    e.message ?: e.javaClass.simpleName,
                ),
            )
        }
    }

    private fun dispatchUnsafe(
        op: String?,
        args: JSONObject,
        blob: ByteArray?,
        reply: (JSONObject) -> Unit,
    ) {
        // A missing op gets the same unsupported reply as an unknown one, with null as the op.
        if (op == null) {
            reply(CoreHostProtocol.unsupported(op))
            return
        }
        when (op) {
            // --- query plane ---
            "query.last_error" -> query(reply) { core.lastError() }
            "query.capabilities" -> query(reply) {
                // The core must be initialized before its capabilities can be read.
                core.ensureInitialized()
                // ensureInitialized must run before capabilities inside the same executor task, so
                // the read never reaches an uninitialized core.
                core.capabilities()
            }
            "query.recent_flows" -> queries.execute {
                // This query must not even reference the ABI2 entry point on an ABI1 library.
                if (controller.jniAbi() < 2) {
                    reply(
                        CoreHostProtocol.reply(
                            CoreHostProtocol.Code.UNSUPPORTED,
                            "core lacks nativeQueryRecentFlows",
                        ),
                    )
                    return@execute
                }
                // A missing limit becomes 50 and out-of-range values are clamped rather than
                // rejected; for example, 0 becomes 1 and 1000 becomes 500.
                val limit = args.optInt("limit", 50).coerceIn(1, 500)
                // If the core call throws, the reply is still ok, with a JSON null value.
                reply(valueReply(runCatching { core.recentFlows(limit) }.getOrNull()))
            }
            "query.pending_flows" -> queryPendingFlows(args, reply)
            "query.hydra_status" -> query(reply) { core.hydraStatus() }
            "query.runtime_status" -> query(reply) { core.runtimeStatus() }
            "probe.latency",
            "probe.latency_ex",
            -> probe(op, args, blob, reply)
            "query.traffic_speed" -> queries.execute {
                // A throwing platform call reports 0.0 for both directions instead of failing the
                // query.
                val (up, down) = runCatching { platform.trafficSpeed() }.getOrDefault(0.0 to 0.0)
                reply(
                    CoreHostProtocol.ok()
                        .put("upload", up)
                        .put("download", down),
                )
            }
            "query.egress_traffic" -> {
                // With no tag argument, the egress counter for "proxy" is read.
                val tag = CoreHostProtocol.optStringOrNull(args, "tag") ?: "proxy"
                query(reply) { core.egressTraffic(tag) }
            }
            "query.jni_abi" -> queries.execute {
                reply(CoreHostProtocol.ok().put("jni_abi", controller.jniAbi()))
            }

            // --- command plane ---
            "connect" -> connect(args, blob, reply)
            "disconnect" -> controller.disconnect(
                CoreHostProtocol.optStringOrNull(args, "request_id"),
                args.optLong("epoch", 0).let { if (it == 0L) null else it },
                CoreHostProtocol.optPositiveLong(args, "generation"),
                when {
                    // account_boundary takes precedence when both flags are true, and neither flag
                    // means the clear reason. An epoch of 0, which is also the default when it is
                    // absent, reaches the controller as null.
                    args.optBoolean("account_boundary", false) -> VpnSessionController.STOP_REASON_ACCOUNT_BOUNDARY
                    args.optBoolean("user_stopped", false) -> VpnSessionController.STOP_REASON_USER
                    else -> VpnSessionController.STOP_REASON_CLEAR
                },
                reply,
            )
            "engine_ready.ack" -> {
                val epoch = args.optLong("epoch", 0)
                val generation = args.optLong("generation", 0)
                // Any nonzero epoch passes, negative ones included, but generation must be at
                // least 1. For example, epoch -4 with generation 1 is forwarded, while generation
                // 0 is rejected.
                if (epoch == 0L || generation <= 0) {
                    reply(
                        CoreHostProtocol.reply(
                            CoreHostProtocol.Code.INVALID_ARGUMENT,
                            "epoch and generation are required",
                        ),
                    )
                } else {
                    controller.ackEngineReady(epoch, generation, reply)
                }
            }
            "command.acknowledge_uploaded_flows" -> acknowledgeUploadedFlows(args, reply)
            "consent_result" -> {
                val epoch = args.optLong("epoch", 0)
                val generation = args.optLong("generation", 0)
                // Only the presence of granted is checked here; optBoolean then reads its value
                // and gives false for anything it cannot read as a boolean.
                if (epoch == 0L || generation <= 0 || !args.has("granted")) {
                    reply(
                        CoreHostProtocol.reply(
                            CoreHostProtocol.Code.INVALID_ARGUMENT,
                            "epoch, generation and granted are required",
                        ),
                    )
                } else {
                    controller.consentResult(epoch, generation, args.optBoolean("granted"), reply)
                }
            }
            "consent_pending" -> {
                val epoch = args.optLong("epoch", 0)
                val generation = args.optLong("generation", 0)
                // Same fence rule as consent_result, with pending required instead of granted.
                if (epoch == 0L || generation <= 0 || !args.has("pending")) {
                    reply(
                        CoreHostProtocol.reply(
                            CoreHostProtocol.Code.INVALID_ARGUMENT,
                            "epoch, generation and pending are required",
                        ),
                    )
                } else {
                    controller.setConsentPending(epoch, generation, args.optBoolean("pending"), reply)
                }
            }
            "ui.foreground" -> {
                // A missing or unreadable foreground flag is sent as false.
                controller.setUiForeground(args.optBoolean("foreground", false))
                reply(CoreHostProtocol.ok())
            }
            "lane.swap_outbounds",
            "lane.reload_routing",
            "lane.terminate_outbound_sessions",
            -> lane(op, args, blob, reply)
            "lane.reload_rule_set",
            "lane.rule_set_status",
            -> ruleSet(op, args, blob, reply)

            // --- debug / sentinel plane ---
            "debug.set" -> {
                // A missing expires_in_ms is passed as 0, and enabled defaults to false.
                platform.debugSet(args.optBoolean("enabled", false), args.optLong("expires_in_ms", 0))
                reply(CoreHostProtocol.ok())
            }
            "debug.trigger" -> debugTrigger(args, reply)
            "sentinel.update" -> {
                // A missing or non-object update is forwarded as an empty object, not rejected.
                platform.sentinelUpdate(args.optJSONObject("update") ?: JSONObject())
                reply(CoreHostProtocol.ok())
            }
            "debug.tail" -> reply(
                CoreHostProtocol.ok().put("lines", JSONArray(platform.debugTail(args.optInt("limit", 200)))),
            )
            "debug.clear" -> {
                platform.debugClear()
                reply(CoreHostProtocol.ok())
            }

            // Bundle operations are forwarded to the controller; load_many needs a payload.
            "bundle.status",
            "bundle.capability",
            "bundle.activate",
            "bundle.set_client_identity",
            "bundle.release_latch",
            "bundle.set_session_key",
            "bundle.set_kill_switch",
            "bundle.clear_kill_switch",
            "bundle.clear_remote_kill_switch",
            "bundle.load_many",
            -> {
                // Only load_many needs a payload; the other bundle ops go to the controller even
                // when blob is null.
                if (op == "bundle.load_many" && blob == null) {
                    reply(
                        CoreHostProtocol.reply(
                            CoreHostProtocol.Code.INVALID_ARGUMENT,
                            "load_many needs a payload",
                        ),
                    )
                } else {
                    controller.bundleOp(op, args, blob, reply)
                }
            }
            else -> reply(CoreHostProtocol.unsupported(op))
        }
    }

    /**
     * Epoch and generation accepted by parseFlowFence for the flow operations, where generation
     * may be 0, unlike engine_ready.ack.
     */
    data class FlowFence(val epoch: Long, val generation: Long)

    /**
     * Only boxed integral values are accepted; a double such as 5.0, a numeric string such as "5",
     * or any other type gives null, and callers treat null as invalid.
     */
    private fun integralLong(value: Any?): Long? {
        return when (value) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
    }

    private fun parseFlowFence(args: JSONObject, reply: (JSONObject) -> Unit): FlowFence? {
        val epoch = integralLong(args.opt("epoch"))
        val generation = integralLong(args.opt("generation"))
        // Epoch must be a nonzero integer, negative values included, and generation must be a
        // non-negative integer. For example, epoch 3 with generation 0 passes, and a missing epoch
        // fails.
        if (epoch == null || epoch == 0L || generation == null || generation < 0) {
            reply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INVALID_ARGUMENT,
                    "epoch and non-negative generation are required",
                ),
            )
            return null
        }
        return FlowFence(epoch, generation)
    }

    private fun parseFlowLimit(args: JSONObject, reply: (JSONObject) -> Unit): Int? {
        // An absent limit means 200. A present but non-integral limit maps to Long.MIN_VALUE so
        // that the range check below rejects it. For example, 0, 201 and "10" are all rejected.
        val limit = if (args.has("limit")) integralLong(args.opt("limit")) ?: Long.MIN_VALUE else 200L
        if (limit !in 1L..200L) {
            reply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INVALID_ARGUMENT,
                    "limit must be between 1 and 200",
                ),
            )
            return null
        }
        // The range check above guarantees the value fits in an Int.
        return limit.toInt()
    }

    private fun queryPendingFlows(args: JSONObject, reply: (JSONObject) -> Unit) {
        // The fence is checked before the limit, so a request bad in both ways reports only the
        // fence error. Each parser has already replied when it returns null.
        val fence = parseFlowFence(args, reply) ?: return
        val limit = parseFlowLimit(args, reply) ?: return
        controller.queryPendingFlows(fence.epoch, fence.generation, limit, reply)
    }

    private fun acknowledgeUploadedFlows(args: JSONObject, reply: (JSONObject) -> Unit) {
        val fence = parseFlowFence(args, reply) ?: return
        val keys = args.optJSONArray("keys")
        // A missing or non-array keys, an empty array, or more than 200 entries is rejected before
        // any entry is inspected.
        if (keys == null || keys.length() !in 1..200) {
            reply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INVALID_ARGUMENT,
                    "keys must contain between 1 and 200 entries",
                ),
            )
            return
        }

        val normalized = JSONArray()
        val seen = HashSet<String>(keys.length())
        val hex32 = Regex("^[0-9a-fA-F]{32}$")
        for (index in 0 until keys.length()) {
            val item = keys.optJSONObject(index)
            // A non-object entry or a non-string flow_id yields null. Upper-case hex is
            // lowercased, so two spellings of the same id count as duplicates below.
            val flowId = (item?.opt("flow_id") as? String)?.takeIf(hex32::matches)?.lowercase()
            val revision = integralLong(item?.opt("record_revision")) ?: Long.MIN_VALUE
            // record_revision must fit an unsigned 32-bit value other than zero: 1 through
            // 4294967295. The first bad entry rejects the whole request, so nothing is
            // acknowledged partially.
            if (flowId == null || revision !in 1L..UInt.MAX_VALUE.toLong()) {
                reply(
                    CoreHostProtocol.reply(
                        CoreHostProtocol.Code.INVALID_ARGUMENT,
                        "each key needs a 32-hex flow_id and u32 record_revision",
                    ),
                )
                return
            }
            // Duplicates are keyed on flow_id with revision, so the same flow with two different
            // revisions is allowed.
            if (!seen.add("$flowId:$revision")) {
                reply(
                    CoreHostProtocol.reply(
                        CoreHostProtocol.Code.INVALID_ARGUMENT,
                        "keys must not contain duplicates",
                    ),
                )
                return
            }
            normalized.put(
                JSONObject()
                    .put("flow_id", flowId)
                    .put("record_revision", revision),
            )
        }

        val json = normalized.toString()
        // Reject payloads above 64 KiB before handing them to the controller.
        if (json.toByteArray(Charsets.UTF_8).size > 64 * 1024) {
            reply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.INVALID_ARGUMENT,
                    "keys payload is too large",
                ),
            )
            return
        }
        // keys.length() equals the number of normalized entries, because every rejected entry
        // returns before this call.
        controller.acknowledgeUploadedFlows(
            fence.epoch,
            fence.generation,
            json,
            keys.length(),
            reply,
        )
    }

    /**
     * The payload is a UTF-8 JSON object that carries the config string and an optional hydra
     * string. request_id, server_ip and descriptor come from args instead.
     */
    private fun connect(args: JSONObject, blob: ByteArray?, reply: (JSONObject) -> Unit) {
        if (blob == null) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "connect needs a payload"))
            return
        }
        // Bad UTF-8 is decoded with replacement characters, and any parse exception becomes an
        // INVALID_ARGUMENT reply.
        val config = try {
            JSONObject(String(blob, Charsets.UTF_8))
        } catch (e: Exception) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "connect payload is not JSON"))
            return
        }
        val configJson = CoreHostProtocol.optStringOrNull(config, "config")
        if (configJson == null) {
            reply(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, "Config is null"))
            return
        }
        controller.connect(
            VpnSessionController.ConnectRequest(
                requestId = CoreHostProtocol.optStringOrNull(args, "request_id"),
                configJson = configJson,
                hydraConfigJson = CoreHostProtocol.optStringOrNull(config, "hydra"),
                serverIp = CoreHostProtocol.optStringOrNull(args, "server_ip"),
                descriptor = SessionDescriptor.fromJson(args.optJSONObject("descriptor"), System.currentTimeMillis()),
            ),
            reply,
        )
    }

    /**
     * Validation and rejection replies come from LaneSplitHost; a rejected reply is forwarded
     * unchanged.
     */
    private fun lane(op: String, args: JSONObject, blob: ByteArray?, reply: (JSONObject) -> Unit) {
        when (val parsed = LaneSplitHost.parse(op, args, blob)) {
            is LaneSplitHost.ParseResult.Accepted -> controller.laneOperation(parsed.op, reply)
            is LaneSplitHost.ParseResult.Rejected -> reply(parsed.reply)
        }
    }

    private fun ruleSet(op: String, args: JSONObject, blob: ByteArray?, reply: (JSONObject) -> Unit) {
        // Status reads run on the query executor, and a throw there becomes an INTERNAL reply.
        // Reloads go to the controller together with the callback.
        when (val parsed = LaneSplitHost.parseRuleSet(op, args, blob)) {
            is LaneSplitHost.RuleSetParseResult.Accepted -> when (parsed.op) {
                is LaneSplitHost.RuleSetOp.Status ->
                    queries.execute {
                        reply(
                            runCatching { controller.ruleSetStatus(parsed.op) }
                                .getOrElse {
                                    CoreHostProtocol.reply(
                                        CoreHostProtocol.Code.INTERNAL,
                                        "rule_set_core_call_threw",
                                    )
                                },
                        )
                    }
                else -> controller.ruleSetReload(parsed.op, reply)
            }
            is LaneSplitHost.RuleSetParseResult.Rejected -> reply(parsed.reply)
        }
    }

    /**
     * An outbound from the payload wins over outbound_json in args. Without either, a host with a
     * positive port is probed over TCP, and otherwise the probe fails. timeout_ms defaults to 5000
     * and is clamped, so 100 becomes 500 and 300000 becomes 120000.
     */
    private fun probe(op: String, args: JSONObject, blob: ByteArray?, reply: (JSONObject) -> Unit) {
        val outbound = blob?.let { String(it, Charsets.UTF_8) }
            ?: CoreHostProtocol.optStringOrNull(args, "outbound_json")
        val host = CoreHostProtocol.optStringOrNull(args, "host")
        val port = args.optInt("port", 0)
        val timeoutMs = args.optLong("timeout_ms", 5000).coerceIn(500, 120000)
        val lane = ProbeScheduler.Lane.fromWire(CoreHostProtocol.optStringOrNull(args, "lane"))
        val structured = op == "probe.latency_ex"
        probes.submit(
            lane = lane,
            deadlineMs = timeoutMs,
            run = { budget ->
                val budgetMs = budget.toInt()
                when {
                    // The budget supplied by the scheduler is truncated to Int milliseconds before
                    // it reaches the core or the TCP probe.
                    outbound != null -> {
                        core.ensureInitialized()
                        // The structured form returns a JSON string, and a null result from the
                        // core is replaced by an error JSON. The plain form returns the number as
                        // a string.
                        if (structured) core.testLatencyEx(outbound, budgetMs) ?: ProbeScheduler.errorJson("latency probe failed")
                        else core.testLatency(outbound, budgetMs).toString()
                    }
                    host != null && port > 0 -> {
                        val ms = platform.tcpConnectLatency(host, port, budgetMs)
                        // A TCP result is wrapped in the same shape as a cold-only core result, so
                        // the structured form always carries JSON.
                        if (structured) legacyLatencyJson(ms) else ms.toString()
                    }
                    // With no usable target, the structured form returns an error JSON and the
                    // plain form returns "-1".
                    structured -> ProbeScheduler.errorJson("invalid latency probe request")
                    else -> "-1"
                }
            },
            reply = { json -> reply(CoreHostProtocol.ok().put("value", json)) },
        )
    }

    private fun debugTrigger(args: JSONObject, reply: (JSONObject) -> Unit) {
        // Each supported kind maps to a nonzero code passed to the core; java_crash is handled
        // separately below.
        val code = when (CoreHostProtocol.optStringOrNull(args, "kind")) {
            "segfault" -> 2
            "divzero" -> 3
            "rust_panic" -> 1
            else -> 0
        }
        // java_crash works only on debug builds; otherwise it falls to code 0 and gets the
        // unsupported reply.
        if (CoreHostProtocol.optStringOrNull(args, "kind") == "java_crash" && platform.debugBuild()) {
            // Reply before crashing the process.
            reply(CoreHostProtocol.ok())
            platform.triggerJavaCrash()
            return
        }
        if (code <= 0) {
            reply(
                CoreHostProtocol.reply(
                    CoreHostProtocol.Code.UNSUPPORTED,
                    "debug trigger unavailable in this build",
                ),
            )
            return
        }
        queries.execute {
            // A call with code 0 is made first. If it returns null or throws, the reply says the
            // core lacks debug symbols and no fault is requested.
            val debug = runCatching { core.debugTrigger(0) }.getOrNull()
            if (debug == null) {
                reply(
                    CoreHostProtocol.reply(
                        CoreHostProtocol.Code.UNSUPPORTED,
                        "core built without debug-crash-symbols",
                    ),
                )
            } else {
                reply(CoreHostProtocol.ok())
                // Give the reply time to be delivered before the native fault.
                try {
                    // The sleep holds this executor thread for 200 ms, delaying other queued
                    // queries.
                    Thread.sleep(200)
                    core.debugTrigger(code)
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Runs [block] on the query executor and replies with its value, or with null if it throws.
     */
    private fun query(reply: (JSONObject) -> Unit, block: () -> String?) {
        // The block's string goes under "value", and a throw is folded into a null value.
        queries.execute {
            reply(valueReply(runCatching(block).getOrNull()))
        }
    }

    /**
     * JSONObject.NULL keeps the value key present in the reply even when there is no result.
     */
    private fun valueReply(value: String?): JSONObject =
        CoreHostProtocol.ok().put("value", value ?: JSONObject.NULL)

    companion object {
        // Wraps a bare TCP latency in the structured result shape: ok is true only for ms of 0 or
        // more, and the same ms fills returned_ms and cold_ms. For example, -1 gives ok false with
        // returned_ms -1.
        fun legacyLatencyJson(ms: Long): String = JSONObject().apply {
            put("ok", ms >= 0L)
            put("returned_ms", ms)
            put("cold_ms", ms)
            put("warm_ms", JSONObject.NULL)
            put("target", JSONObject.NULL)
            put("target_label", JSONObject.NULL)
            put("used_fallback_target", false)
            put("used_cold_fallback", true)
        }.toString()
    }
}
