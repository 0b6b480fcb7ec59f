/*
 * Checks the app side of the lane channel. LaneSplitChannel turns a method name and an argument
 * map into a host call or into an error naming the first bad field, and it maps host replies to an
 * outcome map for each operation. CoreHostProtocol, JsonMaps and CoreHostPassthrough read
 * envelopes, convert JSON and decide which methods may spawn the host. Inputs are built from a
 * shared valid envelope with extra pairs layered on top, and each assertion feeds a hand-built map
 * or JSON reply straight into these static helpers.
 */
package com.daltenor.app.corehost

import com.daltenor.app.corehost.CoreHostProtocol.Code
import com.daltenor.app.corehost.LaneSplitChannel.BuildResult
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class ChannelRulesTest {
    /**
     * A 64-character lowercase hex string, used as a valid rawSha256.
     */
    private val sha = "c".repeat(64)
    /**
     * Valid envelope: epoch 7, generation 2, request id r; pairs added later replace these keys
     * because Map plus keeps the right-hand value.
     */
    private val base = mapOf("epoch" to 7, "generation" to 2L, "requestId" to "r")

    /**
     * The cast makes a call that builds successfully fail the test; only the field name after the
     * lane_args_invalid: prefix is returned.
     */
    private fun invalid(method: String, args: Map<String, Any?>?) =
        (LaneSplitChannel.buildHostCall("lane.$method", args) as BuildResult.Invalid).error.message.removePrefix("lane_args_invalid:")

    private fun call(method: String, vararg kv: Pair<String, Any?>) = (LaneSplitChannel.buildHostCall("lane.$method", base + kv) as BuildResult.Call).value

    @Test
    fun channelArgumentsAreRejectedLocallyByTheirFirstBadField() {
        // query.jni_abi needs no arguments: a null map still builds args holding only the version,
        // and there is no payload.
        val jni = (LaneSplitChannel.buildHostCall("query.jni_abi", null) as BuildResult.Call).value
        assertEquals("""{"v":1}""" to null, jni.args.toString() to jni.payload)
        val swap = "swap_outbounds"
        val swapOk = base + mapOf("request" to "q", "config" to "{}")
        // A null argument map is reported as a whole, and epoch is checked ahead of request and
        // config.
        assertEquals("arguments", invalid(swap, null))
        assertEquals("epoch", invalid(swap, mapOf("requestId" to "r")))
        // Fractional, non-finite, string, out-of-Long-range (1e19) and null epochs all fail; the
        // assertion message names the case that broke.
        listOf(2.5, Double.NaN, Double.POSITIVE_INFINITY, "7", 1e19f, null).forEach { assertEquals("$it", "epoch", invalid(swap, swapOk + ("epoch" to it))) }
        // An integral float is accepted and stored as the Long 3.
        assertEquals(3L, call(swap, "epoch" to 3.0f, "request" to "q", "config" to "{}").args.get("epoch"))
        assertEquals("generation", invalid(swap, swapOk - "generation"))
        // Each pair names the field expected in the error: a numeric requestId, a missing request,
        // a missing config, a numeric serverIp, or a Long connectionSessionId where a string is
        // required.
        listOf(
            "request_id" to swapOk + ("requestId" to 5), "request" to base + ("config" to "{}"), "config" to base + ("request" to "q"),
            "server_ip" to swapOk + ("serverIp" to 5), "connection_session_id" to swapOk + ("connectionSessionId" to 5L),
        ).forEach { (f, m) -> assertEquals(f, invalid(swap, m)) }
        // An unknown method is reported even when every argument is valid.
        assertEquals("method", invalid("other", swapOk))
        // camelCase hints become snake_case args after the envelope fields, and the null nodeHash
        // is left out; request and config travel only in the payload bytes.
        val hinted = call(swap, "request" to "q", "config" to "C", "serverIp" to "127.0.0.1", "nodeHash" to null, "connectionSessionId" to "s")
        assertEquals("""{"v":1,"request_id":"r","epoch":7,"generation":2,"server_ip":"127.0.0.1","connection_session_id":"s"}""", hinted.args.toString())
        assertEquals("""{"request":"q","config":"C"}""", String(hinted.payload!!))
        val rs = "reload_rule_set"
        val file = base + mapOf("kind" to "file", "rawSha256" to sha, "path" to "/p", "options" to "{}")
        // name is optional, but a given name must be a known lowercase string, so uppercase and
        // numeric names fail.
        assertEquals("name", invalid(rs, file + ("name" to "LANE-DL")))
        assertEquals("name", invalid(rs, file + ("name" to 1)))
        // Dropping each file-kind key reports that key's snake_case field name.
        mapOf("kind" to "kind", "rawSha256" to "raw_sha256", "path" to "path", "options" to "options").forEach { (k, f) -> assertEquals(f, invalid(rs, file - k)) }
        assertEquals("rules", invalid(rs, base + ("kind" to "inline")))
        // The default name lane-dl is left out of the payload, while any other name is written
        // first.
        assertEquals("""{"kind":"inline","rules":"[]"}""", String(call(rs, "name" to "lane-dl", "kind" to "inline", "rules" to "[]").payload!!))
        assertEquals("""{"name":"lane-ip","kind":"inline","rules":"[]"}""", String(call(rs, "name" to "lane-ip", "kind" to "inline", "rules" to "[]").payload!!))
        // rule_set_status carries the name in args, and an unknown name such as x is rejected.
        assertEquals("lane-ip", call("rule_set_status", "name" to "lane-ip").args.getString("name"))
        assertEquals("name", invalid("rule_set_status", base + ("name" to "x")))
        val term = "terminate_outbound_sessions"
        // tag is checked before the payload; an empty payload is rejected, while a null payload is
        // allowed and stays null.
        assertEquals("tag", invalid(term, base + ("payload" to ByteArray(1))))
        assertEquals("payload", invalid(term, base + mapOf("tag" to "t", "payload" to ByteArray(0))))
        assertNull(call(term, "tag" to "t", "payload" to null).payload)
    }

    @Test
    fun hostRepliesAreClassifiedPerOperationAndCode() {
        // <n>: OK with core_called and result n; CODE[/pre: core_called false, /str: core_called "false", /raw0: result 0 without core_called]
        val table = mapOf(
            "swap_outbounds" to "0=ok 2=ok -1=rejected -2=state_unknown OK=state_unknown INTERNAL=state_unknown INTERNAL/pre=host_error " +
                "IPC_TIMEOUT=state_unknown UNSUPPORTED=unavailable STALE=stale INVALID_ARGUMENT=invalid_argument KILL_SWITCH_REFUSED=host_error NOPE=state_unknown",
            "reload_routing" to "0=ok 2=state_unknown -1=rejected -7=state_unknown HOST_DIED=state_unknown INTERNAL/str=state_unknown",
            "terminate_outbound_sessions" to "0=ok 3=ok -1=rejected -3=host_error OK=host_error INTERNAL=host_error IPC_TIMEOUT=host_error HOST_UNAVAILABLE=unavailable BUSY=busy",
            "reload_rule_set" to "0=ok -5=ok OK/raw0=host_error IPC_TIMEOUT=host_error INTERNAL=host_error HOST_UNAVAILABLE=unavailable BUSY=busy PAYLOAD_TOO_LARGE=invalid_argument",
            "rule_set_status" to "OK=ok HOST_DIED=host_error STALE=stale",
            "other" to "0=host_error",
        )
        // A numeric token builds an OK reply with core_called true and that result; any other
        // token becomes the code, and the part after / picks one of the variants listed above.
        fun reply(t: String) = t.toIntOrNull()?.let { JSONObject("""{"code":"OK","core_called":true,"result":$it}""") }
            ?: JSONObject().put("code", t.substringBefore("/")).apply {
                when (t.substringAfter("/", "")) { "pre" -> put("core_called", false); "str" -> put("core_called", "false"); "raw0" -> put("result", 0) }
            }
        // Each case is token=expected outcome. For swap_outbounds, results 0 and 2 are ok, but for
        // reload_routing 2 is state_unknown. For swap_outbounds, INTERNAL becomes host_error only
        // when core_called is a boolean false; for reload_routing, a string false leaves it
        // state_unknown.
        table.forEach { (m, cases) ->
            cases.split(" ").forEach { c -> c.split("=").let { (t, want) -> assertEquals("$m $c", want, LaneSplitChannel.toChannelResult("lane.$m", reply(t))["outcome"]) } }
        }
        // An unknown code such as NOPE is reported back as INTERNAL.
        assertEquals("INTERNAL", LaneSplitChannel.toChannelResult("lane.swap_outbounds", reply("NOPE"))["hostCode"])
    }

    @Test
    fun channelResultsCarryFieldsOnlyWhereTheyApply() {
        fun res(m: String, reply: String) = LaneSplitChannel.toChannelResult("lane.$m", JSONObject(reply))
        // A result beyond Int range is kept as a Long rc. epoch, generation and snapshot pass
        // through, but via is not carried for swap_outbounds.
        assertEquals(
            mapOf("outcome" to "ok", "hostCode" to "OK", "replayed" to true, "message" to "m", "rc" to 3_000_000_000L, "epoch" to 7L, "generation" to 2L, "snapshot" to "saved"),
            res("swap_outbounds", """{"code":"OK","core_called":true,"result":3000000000,"epoch":7,"generation":2,"snapshot":"saved","via":"file","replayed":true,"message":"m"}"""),
        )
        // For reload_routing, a fractional epoch, a string generation and an unrecognised snapshot
        // are dropped and an absent message is omitted. A JSON null last_error becomes a null
        // lastError, via is kept, and an rc that fits stays an Int.
        assertEquals(
            mapOf("outcome" to "rejected", "hostCode" to "OK", "replayed" to false, "rc" to -1, "lastError" to null, "via" to "file"),
            res("reload_routing", """{"code":"OK","core_called":true,"result":-1,"last_error":null,"snapshot":"bogus","via":"file","epoch":7.5,"generation":"2"}"""),
        )
        // A negative terminate result carries the core's last_error text.
        assertEquals("boom", res("terminate_outbound_sessions", """{"code":"OK","core_called":true,"result":-2,"last_error":"boom"}""")["lastError"])
        // With core_called false, only outcome, code, message and replayed remain; epoch and
        // result are not carried.
        assertEquals(
            mapOf("outcome" to "stale", "hostCode" to "STALE", "replayed" to false, "message" to "lane_fence_stale"),
            res("swap_outbounds", """{"code":"STALE","message":"lane_fence_stale","epoch":7,"core_called":false,"result":1}"""),
        )
        // status exists only on OK: a non-string value yields a null status, a string passes
        // through even without core_called, and BUSY omits the key.
        assertTrue(res("rule_set_status", """{"code":"OK","core_called":true,"value":5}""").let { it.containsKey("status") && it["status"] == null })
        assertEquals("{}", res("rule_set_status", """{"code":"OK","value":"{}"}""")["status"])
        assertFalse(res("rule_set_status", """{"code":"BUSY","value":"x"}""").containsKey("status"))
        // jniAbiResult yields an Int only for an OK reply whose jni_abi is a number within Int
        // range; 2147483648 is one past Int.MAX_VALUE.
        assertEquals(5, LaneSplitChannel.jniAbiResult(JSONObject("""{"code":"OK","jni_abi":5}""")))
        listOf("""{"code":"BUSY","jni_abi":5}""", """{"code":"OK","jni_abi":2147483648}""", """{"code":"OK","jni_abi":"5"}""")
            .forEach { assertNull(it, LaneSplitChannel.jniAbiResult(JSONObject(it))) }
    }

    @Test
    fun protocolEnvelopeHelpersReadMissingAndMalformedValuesSafely() {
        // Missing, zero and non-numeric versions all read as version 1.
        listOf(null, JSONObject(), JSONObject().put("v", 0), JSONObject().put("v", "x")).forEach { assertEquals(1, CoreHostProtocol.versionOf(it)) }
        assertEquals(2, CoreHostProtocol.versionOf(JSONObject().put("v", 2)))
        assertEquals(Code.BUSY, CoreHostProtocol.codeOf(JSONObject().put("code", "BUSY")))
        // Codes match case-sensitively; null, lowercase, a decoded non-object and blank text all
        // fall back to INTERNAL.
        listOf(null, JSONObject().put("code", "busy"), CoreHostProtocol.decode("[1]"), CoreHostProtocol.decode(" ")).forEach { assertEquals(Code.INTERNAL, CoreHostProtocol.codeOf(it)) }
        fun timeout(m: String, a: String = "{}") = CoreHostProtocol.uiTimeoutMs(m, JSONObject(a))
        // probe.latency_ex timeouts: a timeout_ms of 100 gives 6,000, a timeout_ms of 200,000
        // gives 245,000, and an absent or string value gives 15,000.
        assertEquals(listOf(6_000L, 15_000L, 245_000L, 15_000L), listOf("100", "{}", "200000", "\"abc\"").map { timeout("probe.latency_ex", if (it == "{}") it else """{"timeout_ms":$it}""") })
        // Null and JSON null default to lane-dl. Only an exact lowercase known name passes, so
        // uppercase, a trailing space or a number give null.
        assertEquals(listOf("lane-dl", "lane-dl", "lane-ip", null, null, null), listOf(null, JSONObject.NULL, "lane-ip", "LANE-IP", "lane-dl ", 5).map { CoreHostProtocol.ruleSetNameOf(it) })
    }

    @Test
    fun jsonMapsAndPassthroughKeepTheirShapes() {
        val tree = mapOf("s" to "x", "n" to 1, "b" to true, "nil" to null, "list" to listOf(1, null, mapOf("k" to listOf<Any>())), "map" to mapOf("inner" to null))
        val json = JsonMaps.fromMap(tree)
        // JSON nulls survive the round trip both as map values and inside lists, so toMap returns
        // a map equal to the input.
        assertTrue(json.has("nil") && json.isNull("nil"))
        assertEquals(tree, JsonMaps.toMap(json))
        // Non-string keys, null included, are dropped rather than converted.
        assertEquals(listOf("k"), JsonMaps.fromMap(mapOf(1 to "a", "k" to "v", null to 2)).keys().asSequence().toList())
        // Passthrough methods must all be protocol methods, and the IF_PRESENT methods a subset of
        // the passthrough ones.
        assertTrue(CoreHostProtocol.METHODS.containsAll(CoreHostPassthrough.METHODS) && CoreHostPassthrough.METHODS.containsAll(CoreHostPassthrough.IF_PRESENT))
        // bundle.status may spawn the host only when the flag is true; the other two may spawn
        // either way.
        assertEquals(listOf(false, true, true, true), listOf("bundle.status" to false, "bundle.status" to true, "bundle.clear_remote_kill_switch" to false, "connect" to false)
            .map { CoreHostPassthrough.maySpawn(it.first, it.second) })
    }
}
