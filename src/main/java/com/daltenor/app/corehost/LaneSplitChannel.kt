/*
 * Converts lane channel calls into host calls, and host replies into channel result maps, without
 * keeping any state. buildHostCall checks the channel arguments and returns either a Call or an
 * Invalid. A Call holds the args message from CoreHostProtocol.newMessage and, for some methods, a
 * UTF-8 JSON payload. An Invalid carries a "lane_args_invalid:<field>" message, and localResult
 * turns it into a result map without reaching the host. For a host reply, toChannelResult reads
 * the code, core_called and result, picks the outcome through classify or classifyRuleSet, and
 * adds the optional fields; jniAbiResult handles query.jni_abi replies on their own.
 */
package com.daltenor.app.corehost

import org.json.JSONObject

/**
 * Lane-split channel methods: turns channel arguments into host args and
 * payload, and host replies into channel result maps with a stable outcome
 * class.
 */
internal object LaneSplitChannel {

    /** Result map keys. */
    const val OUTCOME = "outcome"
    /**
     * HOST_CODE holds code.wire for host replies and "LOCAL_INVALID" for local rejections;
     * REPLAYED copies the reply's replayed flag and defaults to false.
     */
    const val HOST_CODE = "hostCode"
    const val MESSAGE = "message"
    const val REPLAYED = "replayed"
    const val RC = "rc"
    const val LAST_ERROR = "lastError"
    const val EPOCH = "epoch"
    const val GENERATION = "generation"
    const val SNAPSHOT = "snapshot"
    const val VIA = "via"
    const val STATUS = "status"

    /** Outcome classes. */
    const val OUTCOME_OK = "ok"
    const val OUTCOME_REJECTED = "rejected"
    const val OUTCOME_UNAVAILABLE = "unavailable"
    const val OUTCOME_STALE = "stale"
    const val OUTCOME_BUSY = "busy"
    const val OUTCOME_INVALID_ARGUMENT = "invalid_argument"
    const val OUTCOME_HOST_ERROR = "host_error"
    /**
     * Only classify produces state_unknown, and only for SWAP and RELOAD; classifyRuleSet never
     * returns it.
     */
    const val OUTCOME_STATE_UNKNOWN = "state_unknown"

    /**
     * A Call is ready to send; an Invalid's error goes to localResult instead of the host.
     */
    sealed class BuildResult {
        data class Call(val value: HostCall) : BuildResult()

        data class Invalid(val error: LocalError) : BuildResult()
    }

    /**
     * payload is null for query.jni_abi, lane.rule_set_status and
     * lane.terminate_outbound_sessions; the other methods send UTF-8 JSON bytes.
     */
    data class HostCall(val args: JSONObject, val payload: ByteArray?)

    /**
     * message always has the form "lane_args_invalid:<field>", as built by invalid.
     */
    data class LocalError(val message: String)

    /**
     * OTHER covers every method not listed, including query.jni_abi.
     */
    enum class Operation { SWAP, RELOAD, TERMINATE, RULE_SET_RELOAD, RULE_SET_STATUS, OTHER }

    /**
     * Build host args + payload from the channel arguments. `query.jni_abi`
     * takes no arguments; every other method needs epoch, generation and
     * requestId and is rejected locally when an argument is missing or
     * malformed.
     */
    fun buildHostCall(method: String, arguments: Map<*, *>?): BuildResult {
        // This check comes before the null-arguments check, so query.jni_abi works even when
        // arguments is null.
        if (method == "query.jni_abi") {
            return asCall(HostCall(CoreHostProtocol.newMessage(), null))
        }
        // Checks run in order (arguments, epoch, generation, requestId), and the first failure
        // names the error; with both epoch and requestId missing, the message is
        // "lane_args_invalid:epoch". An unknown method is reported as "method" only after these
        // common checks pass.
        val map = arguments
            ?: return invalid("arguments")
        // number accepts integral types and whole floats: 3.0 becomes 3, while 3.5 or "3" is
        // rejected.
        val epoch = number(map, "epoch")
            ?: return invalid("epoch")
        val generation = number(map, "generation")
            ?: return invalid("generation")
        // The error uses the wire spelling request_id, while the map key is requestId.
        val requestId = string(map, "requestId")
            ?: return invalid("request_id")
        return when (method) {
            "lane.swap_outbounds" -> {
                // request and config go into the payload, not into args.
                val request = string(map, "request")
                    ?: return invalid("request")
                val config = string(map, "config")
                    ?: return invalid("config")
                val args = CoreHostProtocol.newMessage()
                    .put("request_id", requestId)
                    .put("epoch", epoch)
                    .put("generation", generation)
                // optionalString returns null only when the value is present with a non-string
                // type; for example, serverIp = 5 gives "lane_args_invalid:server_ip". An absent
                // or null value leaves the key out of args.
                optionalString(map, "serverIp", "server_ip", args)
                    ?: return invalid("server_ip")
                optionalString(map, "nodeHash", "node_hash", args)
                    ?: return invalid("node_hash")
                optionalString(map, "connectionSessionId", "connection_session_id", args)
                    ?: return invalid("connection_session_id")
                // For request "r" and config "c", the payload is the UTF-8 bytes of
                // {"request":"r","config":"c"}.
                asCall(
                    HostCall(
                        args,
                        JSONObject()
                            .put("request", request)
                            .put("config", config)
                            .toString()
                            .toByteArray(Charsets.UTF_8),
                    ),
                )
            }
            "lane.reload_routing" -> {
                val routing = string(map, "routing")
                    ?: return invalid("routing")
                val config = string(map, "config")
                    ?: return invalid("config")
                asCall(
                    HostCall(
                        CoreHostProtocol.newMessage()
                            .put("request_id", requestId)
                            .put("epoch", epoch)
                            .put("generation", generation),
                        JSONObject()
                            .put("routing", routing)
                            .put("config", config)
                            .toString()
                            .toByteArray(Charsets.UTF_8),
                    ),
                )
            }
            "lane.reload_rule_set" -> {
                // The name is checked before kind, so a bad name is reported even when kind is
                // also bad.
                val name = ruleSetName(map)
                    ?: return invalid("name")
                val args = CoreHostProtocol.newMessage()
                    .put("request_id", requestId)
                    .put("epoch", epoch)
                    .put("generation", generation)
                // The default rule set name (lane-dl) is not sent.
                val payload = JSONObject()
                // With the default name, the payload holds only the kind fields.
                if (name != "lane-dl") {
                    payload.put("name", name)
                }
                // Any kind other than "file" or "inline", including a missing or non-string kind,
                // is rejected as "kind".
                when (string(map, "kind")) {
                    "file" -> {
                        // A file rule set needs rawSha256, path and options, checked in that
                        // order.
                        val rawSha256 = string(map, "rawSha256")
                            ?: return invalid("raw_sha256")
                        val path = string(map, "path")
                            ?: return invalid("path")
                        val options = string(map, "options")
                            ?: return invalid("options")
                        payload
                            .put("kind", "file")
                            .put("raw_sha256", rawSha256)
                            .put("path", path)
                            .put("options", options)
                    }
                    "inline" -> {
                        val rules = string(map, "rules")
                            ?: return invalid("rules")
                        payload
                            .put("kind", "inline")
                            .put("rules", rules)
                    }
                    else -> return invalid("kind")
                }
                asCall(HostCall(args, payload.toString().toByteArray(Charsets.UTF_8)))
            }
            "lane.rule_set_status" -> {
                val name = ruleSetName(map)
                    ?: return invalid("name")
                val args = CoreHostProtocol.newMessage()
                    .put("request_id", requestId)
                    .put("epoch", epoch)
                    .put("generation", generation)
                // For status, the name goes into args and no payload is sent.
                if (name != "lane-dl") {
                    args.put("name", name)
                }
                asCall(HostCall(args, null))
            }
            "lane.terminate_outbound_sessions" -> {
                val tag = string(map, "tag")
                    ?: return invalid("tag")
                val args = CoreHostProtocol.newMessage()
                    .put("request_id", requestId)
                    .put("epoch", epoch)
                    .put("generation", generation)
                    .put("tag", tag)
                // Any non-null payload argument is rejected, but only after tag passes, so a
                // missing tag is reported first.
                if (map.containsKey("payload") && map["payload"] != null) {
                    return invalid("payload")
                }
                asCall(HostCall(args, null))
            }
            else -> invalid("method")
        }
    }

    /** query.jni_abi view: the host's `jni_abi` value on an OK reply when it fits an Int, else null. */
    fun jniAbiResult(reply: JSONObject): Int? {
        // A non-OK reply gives null even when jni_abi is present.
        if (CoreHostProtocol.codeOf(reply) != CoreHostProtocol.Code.OK) return null
        // Unlike channel input, a reply value of 3.0 is not integral here and gives null.
        val number = replyIntegral(reply.opt("jni_abi")) ?: return null
        // A value such as 3_000_000_000 fits a Long but not an Int, so the result is null.
        if (number < Int.MIN_VALUE || number > Int.MAX_VALUE) return null
        return number.toInt()
    }

    /** Outcome map for arguments rejected locally, before any host call. */
    fun localResult(error: LocalError): Map<String, Any?> =
        mapOf(
            OUTCOME to OUTCOME_INVALID_ARGUMENT,
            HOST_CODE to "LOCAL_INVALID",
            MESSAGE to error.message,
            REPLAYED to false,
        )

    /**
     * Host reply → channel result: the outcome class, the host code and, where
     * they apply, message, rc, lastError, epoch/generation, snapshot, via and
     * status. `core_called` decides whether `result` is reported as rc.
     */
    fun toChannelResult(method: String, reply: JSONObject): Map<String, Any?> {
        val code = CoreHostProtocol.codeOf(reply)
        val op = operationOf(method)
        // core_called counts only when it is a real Boolean. When it is missing or a string, both
        // coreCalled and coreCalledFalse are false, so classify does not treat the failure as
        // happening before the core call.
        val coreCalledRaw = reply.opt("core_called")
        val coreCalledValid = coreCalledRaw is Boolean
        val coreCalled = coreCalledValid && coreCalledRaw
        val coreCalledFalse = coreCalledValid && !coreCalledRaw
        // Only integral reply types count as a result; a Double result reads as null.
        val resultValue = replyIntegral(reply.opt("result"))
        val outcome = when (op) {
            // Rule-set operations see the result only when core_called is true, so an OK reload
            // whose reply lacks core_called becomes host_error.
            Operation.RULE_SET_RELOAD, Operation.RULE_SET_STATUS ->
                classifyRuleSet(op, code, if (coreCalled) resultValue else null)
            else -> classify(op, code, resultValue, coreCalledFalse)
        }
        // Every result holds outcome, hostCode and replayed; all other keys are optional.
        val out = mutableMapOf<String, Any?>(
            OUTCOME to outcome,
            HOST_CODE to code.wire,
            REPLAYED to reply.optBoolean("replayed", false),
        )
        // optString turns a non-string message into its string form.
        if (reply.has("message") && !reply.isNull("message")) {
            out[MESSAGE] = reply.optString("message")
        }
        if (coreCalled && resultValue != null) {
            // The result stays an Int when it fits; for example, 5_000_000_000 is kept as a Long.
            out[RC] =
                if (resultValue in Int.MIN_VALUE..Int.MAX_VALUE) resultValue.toInt() else resultValue
        }
        // For a negative result after the core call, the lastError key is always set, and its
        // value is null when last_error is missing, null or not a string.
        if (coreCalled && resultValue != null && resultValue < 0) {
            val last = reply.opt("last_error")
            out[LAST_ERROR] = (last as? String).takeIf { last != JSONObject.NULL }
        }
        // epoch and generation are reported only on OK replies, and only when they are integral.
        if (code == CoreHostProtocol.Code.OK) {
            replyIntegral(reply.opt("epoch"))?.let { out[EPOCH] = it }
            replyIntegral(reply.opt("generation"))?.let { out[GENERATION] = it }
        }
        // Only the four listed snapshot values pass; any other string is dropped.
        if (op == Operation.SWAP || op == Operation.RELOAD) {
            enumString(
                reply, "snapshot",
                setOf("saved", "save_failed", "absent", "unchanged"),
            )?.let { out[SNAPSHOT] = it }
        }
        if (op == Operation.RELOAD) {
            enumString(reply, "via", setOf("string", "file"))?.let { out[VIA] = it }
        }
        // On an OK status reply, the status key is set even when value is not a string, and then
        // it holds null.
        if (op == Operation.RULE_SET_STATUS && code == CoreHostProtocol.Code.OK) {
            out[STATUS] = reply.opt("value") as? String
        }
        return out
    }

    // --- private pure helpers -------------------------------------------------

    private fun asCall(call: HostCall): BuildResult.Call = BuildResult.Call(call)

    private fun invalid(field: String): BuildResult.Invalid =
        BuildResult.Invalid(LocalError("lane_args_invalid:$field"))

    /**
     * Copies an optional string argument into [target] under [arg]. Returns
     * true when it is absent or a string, null when it has another type.
     */
    private fun optionalString(map: Map<*, *>, field: String, arg: String, target: JSONObject): Boolean? {
        // A null value counts the same as an absent key.
        if (!map.containsKey(field) || map[field] == null) return true
        val single = map[field] as? String
            ?: return null
        target.put(arg, single)
        return true
    }

    /**
     * Integer extraction for channel arguments. Floating inputs are accepted
     * only when finite and without a fractional part; fractional, NaN and
     * Infinity values return null.
     */
    private fun number(map: Map<*, *>, key: String): Long? =
        integralInputValue(map[key])

    /**
     * Values outside the Long range, such as 1e20, fail the round-trip check because toLong
     * saturates and the converted value no longer matches. Strings and other types give null.
     */
    private fun integralInputValue(raw: Any?): Long? =
        when (raw) {
            is Byte -> raw.toLong()
            is Short -> raw.toLong()
            is Int -> raw.toLong()
            is Long -> raw
            is Float -> {
                // A Float is widened to Double first; for example, 2.0f becomes 2 and 2.5f becomes
                // null.
                val floating = raw.toDouble()
                if (floating.isFinite() && floating == floating.toLong().toDouble()) {
                    floating.toLong()
                } else {
                    null
                }
            }
            is Double -> {
                if (raw.isFinite() && raw == raw.toLong().toDouble()) {
                    raw.toLong()
                } else {
                    null
                }
            }
            else -> null
        }

    /** Integer extraction for host replies: integral types only. */
    private fun replyIntegral(raw: Any?): Long? =
        when (raw) {
            is Byte -> raw.toLong()
            is Short -> raw.toLong()
            is Int -> raw.toLong()
            is Long -> raw
            else -> null
        }

    private fun ruleSetName(map: Map<*, *>): String? =
        CoreHostProtocol.ruleSetNameOf(map["name"])

    /**
     * A non-string value, such as a number, reads as missing.
     */
    private fun string(map: Map<*, *>, key: String): String? = map[key] as? String

    private fun enumString(reply: JSONObject, field: String, allowed: Set<String>): String? {
        if (!reply.has(field) || reply.isNull(field)) return null
        return (reply.opt(field) as? String)?.takeIf { it in allowed }
    }

    private fun operationOf(method: String): Operation =
        when (method) {
            "lane.swap_outbounds" -> Operation.SWAP
            "lane.reload_routing" -> Operation.RELOAD
            "lane.terminate_outbound_sessions" -> Operation.TERMINATE
            "lane.reload_rule_set" -> Operation.RULE_SET_RELOAD
            "lane.rule_set_status" -> Operation.RULE_SET_STATUS
            else -> Operation.OTHER
        }

    /**
     * Rule-set operations never produce rejected or state_unknown; INTERNAL, IPC_TIMEOUT and
     * HOST_DIED reach the else branch as host_error.
     */
    private fun classifyRuleSet(
        operation: Operation,
        code: CoreHostProtocol.Code,
        resultValue: Long?,
    ): String = when (code) {
        CoreHostProtocol.Code.UNSUPPORTED, CoreHostProtocol.Code.HOST_UNAVAILABLE -> OUTCOME_UNAVAILABLE
        CoreHostProtocol.Code.STALE -> OUTCOME_STALE
        CoreHostProtocol.Code.BUSY -> OUTCOME_BUSY
        CoreHostProtocol.Code.INVALID_ARGUMENT, CoreHostProtocol.Code.PAYLOAD_TOO_LARGE -> OUTCOME_INVALID_ARGUMENT
        // A status request is ok on OK whatever its result.
        CoreHostProtocol.Code.OK ->
            // A reload without a core result is a host error.
            if (operation == Operation.RULE_SET_RELOAD && resultValue == null) {
                OUTCOME_HOST_ERROR
            } else {
                OUTCOME_OK
            }
        else -> OUTCOME_HOST_ERROR
    }

    /**
     * preCore is true only when core_called is explicitly false. resultValue reaches this function
     * whatever core_called holds.
     */
    private fun classify(
        operation: Operation,
        code: CoreHostProtocol.Code,
        resultValue: Long?,
        preCore: Boolean,
    ): String = when (code) {
        CoreHostProtocol.Code.UNSUPPORTED,
        CoreHostProtocol.Code.HOST_UNAVAILABLE,
        -> OUTCOME_UNAVAILABLE
        CoreHostProtocol.Code.STALE -> OUTCOME_STALE
        CoreHostProtocol.Code.BUSY -> OUTCOME_BUSY
        CoreHostProtocol.Code.INVALID_ARGUMENT,
        CoreHostProtocol.Code.PAYLOAD_TOO_LARGE,
        -> OUTCOME_INVALID_ARGUMENT
        // Failing before the core call is a host error; after it, only
        // SWAP and RELOAD leave an unknown state.
        CoreHostProtocol.Code.INTERNAL -> when {
            // With core_called false, an INTERNAL reply on a swap is host_error; with core_called
            // missing, it is state_unknown.
            preCore -> OUTCOME_HOST_ERROR
            operation != Operation.SWAP && operation != Operation.RELOAD -> OUTCOME_HOST_ERROR
            else -> OUTCOME_STATE_UNKNOWN
        }
        // After a timeout or host death, swap and reload cannot tell whether the change took
        // effect.
        CoreHostProtocol.Code.IPC_TIMEOUT,
        CoreHostProtocol.Code.HOST_DIED,
        -> when (operation) {
            Operation.SWAP, Operation.RELOAD -> OUTCOME_STATE_UNKNOWN
            else -> OUTCOME_HOST_ERROR
        }
        CoreHostProtocol.Code.OK -> when (operation) {
            // Any non-negative result (0 or 7) is ok, -1 is rejected, and -2 is state_unknown.
            Operation.SWAP -> {
                // Missing status and negative status other than -1 leave the
                // state unknown; status >= 0 is success.
                when {
                    resultValue == null -> OUTCOME_STATE_UNKNOWN
                    resultValue == -1L -> OUTCOME_REJECTED
                    resultValue < 0L -> OUTCOME_STATE_UNKNOWN
                    else -> OUTCOME_OK
                }
            }
            // For reload, only 0 is ok; a result of 1 gives state_unknown.
            Operation.RELOAD -> when {
                resultValue == null -> OUTCOME_STATE_UNKNOWN
                resultValue == -1L -> OUTCOME_REJECTED
                resultValue == 0L -> OUTCOME_OK
                else -> OUTCOME_STATE_UNKNOWN
            }
            // For terminate, a result of -2 is host_error rather than state_unknown.
            Operation.TERMINATE -> when {
                resultValue == null -> OUTCOME_HOST_ERROR
                resultValue == -1L -> OUTCOME_REJECTED
                resultValue >= 0L -> OUTCOME_OK
                else -> OUTCOME_HOST_ERROR
            }
            // Any other method with an OK code is classified as host_error.
            Operation.RULE_SET_RELOAD, Operation.RULE_SET_STATUS,
            Operation.OTHER,
            -> OUTCOME_HOST_ERROR
        }
        else -> OUTCOME_HOST_ERROR
    }
}
