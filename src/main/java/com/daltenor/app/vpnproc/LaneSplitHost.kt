/*
 * Validates incoming lane control messages and turns each into either a typed operation or a
 * ready-made INVALID_ARGUMENT reply. The two public entry points, parse and parseRuleSet, route by
 * method name into per-method parsers. Each parser runs the shared request_id/epoch/generation
 * gate, then decodes the byte payload into a JSON object and pulls the required string fields from
 * it. Each parser stops at the first check that fails, so a reply names only one field even when
 * several are bad. The object holds no mutable state, and its only property is the compiled tag
 * pattern, so calls need no ordering.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.corehost.CoreHostProtocol
import org.json.JSONArray
import org.json.JSONObject

/**
 * Control-plane parser of the data-lane process. It turns `lane.*` envelopes (args plus an optional
 * JSON payload) into operations. Every rejection is an INVALID_ARGUMENT reply that carries a
 * `lane_args_invalid:<field>` or `lane_payload_invalid:<reason>` detail.
 *
 * Wire:
 *  - `lane.reload_routing`: `args.{request_id,epoch,generation}`, payload = JSON object
 *    `{"routing":"<routing JSON text>","config":"<config JSON text>"}`.
 *  - `lane.swap_outbounds`: `args.{request_id,epoch,generation[,server_ip,node_hash,connection_session_id]}`,
 *    payload = JSON object `{"request":"<request text>","config":"<config JSON text>"}`.
 *  - `lane.terminate_outbound_sessions`: `args.{request_id,epoch,generation,tag}`, no payload (an envelope
 *    that carries a payload is rejected).
 *
 * Epoch/generation ordering is not checked here; the parsers only extract and shape-check the fields.
 */
object LaneSplitHost {
    /** Fields shared by the three lane envelopes. */
    sealed class Op(
        val requestId: String,
        val epoch: Long,
        val generation: Long,
        /** The payload's "config" text; null for a terminate. */
        val config: String?,
    ) {
        /**
         * Produced only by parseReload, which guarantees that routing and config are both
         * non-empty strings.
         */
        class Reload(
            requestId: String, epoch: Long, generation: Long,
            val routing: String,
            config: String,
        ) : Op(requestId, epoch, generation, config)

        /**
         * Produced only by parseSwap. request and config are non-empty, and each hint is either
         * null when absent or a string of 1 to 128 characters.
         */
        class Swap(
            requestId: String, epoch: Long, generation: Long,
            val request: String, config: String,
            /** Optional `server_ip` hint from the args. */
            val serverIp: String?,
            /** Optional `node_hash` hint from the args. */
            val nodeHash: String?,
            /** Optional `connection_session_id` hint from the args. */
            val connectionSessionId: String?,
        ) : Op(requestId, epoch, generation, config)

        /**
         * The only Op whose config is null. tag has already matched TAG, so it is 1 to 64 letters,
         * digits, '.', '_' or '-'.
         */
        class Terminate(requestId: String, epoch: Long, generation: Long, val tag: String) :
            Op(requestId, epoch, generation, null)
    }

    /**
     * The result of parse, holding one of the two cases: either an op to dispatch or a reply to
     * send back unchanged.
     */
    sealed class ParseResult {
        /** A well-formed envelope, as an operation. */
        data class Accepted(val op: Op) : ParseResult()

        /** The INVALID_ARGUMENT reply to send back. */
        data class Rejected(val reply: JSONObject) : ParseResult()
    }

    sealed class RuleSetOp(
        val requestId: String,
        val epoch: Long,
        val generation: Long,
        // Rule-set name, validated by CoreHostProtocol.ruleSetNameOf; defaults to "lane-dl".
        val name: String,
    ) {
        /**
         * Built from a "file" payload. rawSha256 has passed LaneRuleSetFiles.isSha256Hex, path is
         * non-empty, and options is the object parsed from the payload's options text.
         */
        class ReloadFile(
            requestId: String,
            epoch: Long,
            generation: Long,
            val rawSha256: String,
            val path: String,
            val options: JSONObject,
            name: String = "lane-dl",
        ) : RuleSetOp(requestId, epoch, generation, name)

        /**
         * Built from an "inline" payload. rules is the parsed array, and it is always empty when
         * name is "lane-ip".
         */
        class ReloadInline(
            requestId: String,
            epoch: Long,
            generation: Long,
            val rules: JSONArray,
            name: String = "lane-dl",
        ) : RuleSetOp(requestId, epoch, generation, name)

        class Status(
            requestId: String,
            epoch: Long,
            generation: Long,
            name: String = "lane-dl",
        ) : RuleSetOp(requestId, epoch, generation, name)
    }

    /**
     * The same accept-or-reply split as ParseResult, but it carries a RuleSetOp.
     */
    sealed class RuleSetParseResult {
        data class Accepted(val op: RuleSetOp) : RuleSetParseResult()
        data class Rejected(val reply: JSONObject) : RuleSetParseResult()
    }

    /**
     * An unknown or null method is rejected before any arg is read, so its detail is
     * lane_args_invalid:method even when the args are also bad. The rule-set methods are not
     * routed here, so they fall into this rejection.
     */
    fun parse(method: String?, args: JSONObject, payload: ByteArray?): ParseResult = when (method) {
        "lane.reload_routing" -> parseReload(args, payload)
        "lane.swap_outbounds" -> parseSwap(args, payload)
        "lane.terminate_outbound_sessions" -> parseTerminate(args, payload)
        else -> rejectedArgs("method")
    }

    private fun parseReload(args: JSONObject, payload: ByteArray?): ParseResult {
        // parseCommon only reports pass or fail, so firstCommonError re-runs the same checks to
        // name the failing field for the reply.
        val common = parseCommon(args) ?: return rejectedArgs(firstCommonError(args))
        return when (val p = payloadObject(payload)) {
            PayloadResult.Missing -> rejectedPayload("missing")
            PayloadResult.NotJson -> rejectedPayload("not_json")
            is PayloadResult.Ok -> {
                // routing is checked before config, so a body missing both reports only routing:
                // {} gives lane_payload_invalid:missing_routing.
                val routing = bodyString(p.body, "routing") ?: return rejectedPayload(bodyError(p.body, "routing"))
                val config = bodyString(p.body, "config") ?: return rejectedPayload(bodyError(p.body, "config"))
                ParseResult.Accepted(Op.Reload(common.requestId, common.epoch, common.generation, routing, config))
            }
        }
    }

    /**
     * `lane.rule_set_status` / `lane.reload_rule_set`. A reload payload is either `file` (a
     * sha256-hex `raw_sha256`, a `path` and `options` as JSON object text) or `inline` (`rules` as
     * JSON array text); an inline "lane-ip" set must be empty.
     */
    fun parseRuleSet(method: String?, args: JSONObject, payload: ByteArray?): RuleSetParseResult {
        // Unlike parse, this checks the common args before the method name. An unknown method with
        // a bad request_id therefore reports lane_args_invalid:request_id.
        val common = parseCommon(args) ?: return ruleSetRejected("lane_args_invalid:" + firstCommonError(args))
        return when (method) {
            "lane.rule_set_status" -> {
                // Any non-null payload is refused here, even a zero-length one that payloadObject
                // would treat as missing.
                if (payload != null) return ruleSetRejected("lane_payload_invalid:unexpected")
                // For a status request the name comes from the args, while for a reload it comes
                // from the payload body.
                val name = CoreHostProtocol.ruleSetNameOf(args.opt("name"))
                    ?: return ruleSetRejected("lane_args_invalid:name")
                RuleSetParseResult.Accepted(
                    RuleSetOp.Status(common.requestId, common.epoch, common.generation, name = name),
                )
            }
            "lane.reload_rule_set" -> when (val p = payloadObject(payload)) {
                PayloadResult.Missing -> ruleSetRejected("lane_payload_invalid:missing")
                PayloadResult.NotJson -> ruleSetRejected("lane_payload_invalid:not_json")
                is PayloadResult.Ok -> {
                    val body = p.body
                    val name = CoreHostProtocol.ruleSetNameOf(body.opt("name"))
                        ?: return ruleSetRejected("lane_payload_invalid:name")
                    // A missing or non-string kind falls to the else branch and gives
                    // lane_payload_invalid:kind.
                    when (body.opt("kind") as? String) {
                        "file" -> {
                            // A non-string raw_sha256 and one that fails the hex check get the
                            // same detail.
                            val rawSha256 = (body.opt("raw_sha256") as? String)
                                ?.takeIf(LaneRuleSetFiles::isSha256Hex)
                                ?: return ruleSetRejected("lane_payload_invalid:raw_sha256")
                            val path = bodyString(body, "path") ?: return ruleSetRejected(
                                "lane_payload_invalid:" + bodyError(body, "path"),
                            )
                            // options must be JSON object text inside a string. An options value
                            // sent as a nested JSON object is not a String, so it is refused the
                            // same way as unparsable text.
                            val optionsText = body.opt("options") as? String
                            val options = optionsText?.let(::jsonObjectOrNull)
                                ?: return ruleSetRejected("lane_payload_invalid:options")
                            RuleSetParseResult.Accepted(
                                RuleSetOp.ReloadFile(
                                    common.requestId, common.epoch, common.generation,
                                    rawSha256, path, options, name,
                                ),
                            )
                        }
                        "inline" -> {
                            // A non-string rules value, text that is not a JSON array, and a
                            // non-empty array under the name "lane-ip" all give the same rules
                            // detail.
                            val text = body.opt("rules") as? String
                                ?: return ruleSetRejected("lane_payload_invalid:rules")
                            val rules = jsonArrayOrNull(text)
                                ?: return ruleSetRejected("lane_payload_invalid:rules")
                            if (name == "lane-ip" && rules.length() != 0) {
                                return ruleSetRejected("lane_payload_invalid:rules")
                            }
                            RuleSetParseResult.Accepted(
                                RuleSetOp.ReloadInline(
                                    common.requestId, common.epoch, common.generation, rules, name,
                                ),
                            )
                        }
                        else -> ruleSetRejected("lane_payload_invalid:kind")
                    }
                }
            }
            else -> ruleSetRejected("lane_args_invalid:method")
        }
    }

    /**
     * The optional `server_ip`, `node_hash` and `connection_session_id` hints must be non-empty
     * strings of at most 128 chars when present; a `request` over 262144 UTF-8 bytes is refused.
     */
    private fun parseSwap(args: JSONObject, payload: ByteArray?): ParseResult {
        val common = parseCommon(args) ?: return rejectedArgs(firstCommonError(args))
        // An explicit JSON null still counts as present: optionalString returns null and has is
        // true, so {"server_ip": null} is rejected with lane_args_invalid:server_ip. A
        // 129-character string fails the same way. The hints are checked before the payload, so a
        // bad hint is reported even when the payload is also missing.
        val serverIp = optionalString(args, "server_ip")
            ?: if (args.has("server_ip")) return rejectedArgs("server_ip") else null
        val nodeHash = optionalString(args, "node_hash")
            ?: if (args.has("node_hash")) return rejectedArgs("node_hash") else null
        val connectionSessionId = optionalString(args, "connection_session_id")
            ?: if (args.has("connection_session_id")) return rejectedArgs("connection_session_id") else null
        return when (val p = payloadObject(payload)) {
            PayloadResult.Missing -> rejectedPayload("missing")
            PayloadResult.NotJson -> rejectedPayload("not_json")
            is PayloadResult.Ok -> {
                // request is read before config, and both are read before the size limit, so an
                // empty config is reported ahead of an oversized request.
                val request = bodyString(p.body, "request") ?: return rejectedPayload(bodyError(p.body, "request"))
                val config = bodyString(p.body, "config") ?: return rejectedPayload(bodyError(p.body, "config"))
                // The limit counts UTF-8 bytes, not characters: a request of n characters that
                // each take three bytes counts as 3n. This rejection's detail is the bare
                // lane_request_too_large, with neither the lane_args_invalid nor the
                // lane_payload_invalid prefix.
                val requestBytes = request.toByteArray(Charsets.UTF_8)
                if (requestBytes.size > CoreHostProtocol.LANE_JNI_INPUT_MAX_BYTES) return rejected("lane_request_too_large")
                ParseResult.Accepted(
                    Op.Swap(
                        common.requestId, common.epoch, common.generation, request, config,
                        serverIp, nodeHash, connectionSessionId,
                    ),
                )
            }
        }
    }

    private fun parseTerminate(args: JSONObject, payload: ByteArray?): ParseResult {
        val common = parseCommon(args) ?: return rejectedArgs(firstCommonError(args))
        // The payload check runs before the tag check, and any non-null payload counts, even an
        // empty byte array. A payload sent together with a bad tag therefore reports unexpected.
        if (payload != null) return rejectedPayload("unexpected")
        val tag = args.opt("tag") as? String
        // TAG is anchored at both ends, so "proxy-1" passes while "a b" or a 65-character tag
        // fails.
        if (tag == null || !TAG.matches(tag)) return rejectedArgs("tag")
        return ParseResult.Accepted(Op.Terminate(common.requestId, common.epoch, common.generation, tag))
    }

    /** Envelope fields every lane method carries. */
    internal data class Common(val requestId: String, val epoch: Long, val generation: Long)

    // request_id: 1..128 chars; epoch: any integral value except 0; generation: integral and > 0.
    private fun parseCommon(args: JSONObject): Common? {
        /**
         * A numeric request_id is not converted to text, so it fails here.
         */
        val requestId = args.opt("request_id") as? String ?: return null
        if (requestId.isEmpty() || requestId.length > 128) return null
        /**
         * epoch may be negative, so -3 passes; only zero or a non-integral value fails.
         * generation, checked below, must be at least 1.
         */
        val epoch = integralLong(args.opt("epoch")) ?: return null
        if (epoch == 0L) return null
        val generation = integralLong(args.opt("generation")) ?: return null
        if (generation <= 0L) return null
        return Common(requestId, epoch, generation)
    }

    /** The first field that fails the common gate, in the order parseCommon checks them; "args" if none does. */
    private fun firstCommonError(args: JSONObject): String = when {
        // The as String casts run only after the as? test has shown the value is a String, because
        // || stops at the first true operand. Each test repeats the matching bound in parseCommon,
        // so the two must be changed together.
        args.opt("request_id") as? String == null ||
            (args.opt("request_id") as String).isEmpty() ||
            (args.opt("request_id") as String).length > 128 -> "request_id"
        integralLong(args.opt("epoch")).let { it == null || it == 0L } -> "epoch"
        integralLong(args.opt("generation")).let { it == null || it <= 0L } -> "generation"
        else -> "args"
    }

    sealed class PayloadResult {
        data object Missing : PayloadResult()
        data object NotJson : PayloadResult()
        data class Ok(val body: JSONObject) : PayloadResult()
    }

    private fun payloadObject(payload: ByteArray?): PayloadResult {
        // A zero-length payload is reported the same way as an absent one.
        if (payload == null || payload.isEmpty()) return PayloadResult.Missing
        return try {
            // Any failure becomes NotJson. That includes well-formed JSON whose top level is an
            // array or a scalar, because only an object is accepted.
            PayloadResult.Ok(JSONObject(String(payload, Charsets.UTF_8)))
        } catch (_: Throwable) {
            PayloadResult.NotJson
        }
    }

    /**
     * opt returns a non-String marker for JSON null, and numbers are not converted. Both therefore
     * yield null here, just like an empty string does.
     */
    private fun bodyString(body: JSONObject, key: String): String? =
        (body.opt(key) as? String)?.takeIf { it.isNotEmpty() }

    /**
     * Explains why bodyString returned null, for use in the detail text: {"routing":5} gives
     * type_routing and {"routing":""} gives empty_routing. An explicit null reads as empty, not as
     * missing.
     */
    private fun bodyError(body: JSONObject, key: String): String = when {
        !body.has(key) -> "missing_$key"
        body.isNull(key) -> "empty_$key"
        body.opt(key) !is String -> "type_$key"
        else -> "empty_$key"
    }

    /**
     * The detail is passed through exactly as given. The lane_args_invalid and
     * lane_payload_invalid prefixes are added by the two helpers below.
     */
    private fun rejected(detail: String) =
        ParseResult.Rejected(CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, detail))

    private fun rejectedArgs(detail: String) = rejected("lane_args_invalid:$detail")

    private fun rejectedPayload(reason: String) = rejected("lane_payload_invalid:$reason")

    private fun ruleSetRejected(detail: String): RuleSetParseResult.Rejected =
        RuleSetParseResult.Rejected(
            CoreHostProtocol.reply(CoreHostProtocol.Code.INVALID_ARGUMENT, detail),
        )

    /**
     * Any parse failure, whatever its type, becomes null, so the caller can map it to a single
     * detail.
     */
    private fun jsonObjectOrNull(text: String): JSONObject? =
        try { JSONObject(text) } catch (_: Throwable) { null }

    private fun jsonArrayOrNull(text: String): JSONArray? =
        try { JSONArray(text) } catch (_: Throwable) { null }

    /**
     * Returns null both for an absent key and for an invalid value. Callers use has to tell the
     * two apart.
     */
    private fun optionalString(args: JSONObject, key: String): String? {
        if (!args.has(key)) return null
        if (args.isNull(key)) return null
        val value = args.opt(key) as? String ?: return null
        if (value.isEmpty() || value.length > 128) return null
        return value
    }

    /**
     * Only whole-number boxed types pass. A Double such as 2.5, or the string "7", returns null
     * and so fails the common gate.
     */
    private fun integralLong(value: Any?): Long? = when (value) {
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        else -> null
    }

    /**
     * Compiled once and shared by every parseTerminate call.
     */
    private val TAG = Regex("^[A-Za-z0-9._-]{1,64}$")
}
