/*
 * Checks the host side of the lane channel and the self-start logic built on it.
 * LaneSplitHost.parse and parseRuleSet check the envelope args first, then the method, then the
 * payload. They return either an accepted op or an INVALID_ARGUMENT reply whose message names the
 * first bad field. LaneRuleSetRef and LaneIpSetRef parse stored reference documents strictly and
 * return null on any schema break. The SelfStart deciders combine such a ref with the core's
 * declared state, the clock, the scope and a cache check to choose a reload, a withdrawal or no
 * action.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.vpnproc.LaneIpSetSelfStart.Core
import com.daltenor.app.vpnproc.LaneRuleSetSelfStart.Action
import com.daltenor.app.vpnproc.LaneRuleSetSelfStart.Declared
import com.daltenor.app.vpnproc.LaneSplitHost.ParseResult
import com.daltenor.app.vpnproc.LaneSplitHost.RuleSetParseResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class LaneRulesTest {
    private val a = "a".repeat(64)
    private val b = "b".repeat(64)
    private val h = LaneSplitHost

    /** Envelope args; a value "-" removes the key, null is a JSON null. */
    private fun args(vararg kv: Pair<String, Any?>) =
        JSONObject(mapOf("request_id" to "r", "epoch" to 7, "generation" to 2) + kv).apply { kv.forEach { if (it.second == "-") remove(it.first) } }

    /**
     * Serialises the pairs into the UTF-8 payload bytes the parsers read.
     */
    private fun body(vararg kv: Pair<String, Any?>) = JSONObject(mapOf(*kv)).toString().toByteArray()

    /**
     * Accepts a rejection from either parser family, asserts that it carries INVALID_ARGUMENT and
     * returns its message.
     */
    private fun msg(r: Any): String = (if (r is ParseResult.Rejected) r.reply else (r as RuleSetParseResult.Rejected).reply)
        .also { assertEquals("INVALID_ARGUMENT", it.getString("code")) }.getString("message")

    /**
     * The cast fails the test outright when the parser rejects instead of accepting.
     */
    private fun op(r: ParseResult) = (r as ParseResult.Accepted).op

    private fun op(r: RuleSetParseResult) = (r as RuleSetParseResult.Accepted).op

    @Test
    fun laneArgsAreCheckedFieldByFieldBeforeThePayload() {
        val reload = "lane.reload_routing"
        val ok = body("routing" to "{}", "config" to "{}")
        // An unknown method is reported before the payload is looked at.
        assertEquals("lane_args_invalid:method", msg(h.parse("lane.other", args(), ok)))
        // The payload is null here, so each error shows that args are checked first: a missing,
        // 129-character or numeric request_id; a zero, string or even integral double epoch; a
        // zero or negative generation.
        listOf(
            "request_id" to "-", "request_id" to "x".repeat(129), "request_id" to 5, "epoch" to 0, "epoch" to "7",
            "epoch" to 7.0, "generation" to 0, "generation" to -1,
        ).forEach { assertEquals("lane_args_invalid:${it.first}", msg(h.parse(reload, args(it), null))) }
        // A missing epoch is reported ahead of a bad generation.
        assertEquals("lane_args_invalid:epoch", msg(h.parse(reload, args("epoch" to "-", "generation" to 0), ok)))
        // Limits at their edges: a 128-character request_id, a negative nonzero epoch and a
        // Long.MAX_VALUE generation are all accepted.
        val accepted = op(h.parse(reload, args("request_id" to "x".repeat(128), "epoch" to -3L, "generation" to Long.MAX_VALUE), ok))
        assertEquals(-3L to Long.MAX_VALUE, accepted.epoch to accepted.generation)
    }

    @Test
    fun lanePayloadReasonsNameWhatIsWrong() {
        // Null or empty bytes are missing and a JSON array is not_json. routing is checked before
        // config: a JSON null routing is empty_routing and a number is type_routing.
        listOf(
            null to "missing", ByteArray(0) to "missing", "[]".toByteArray() to "not_json", body() to "missing_routing", body("routing" to "{}") to "missing_config",
            body("routing" to null, "config" to "{}") to "empty_routing", body("routing" to 5, "config" to "{}") to "type_routing",
        ).forEach { (p, want) -> assertEquals("lane_payload_invalid:$want", msg(h.parse("lane.reload_routing", args(), p))) }
        val term = "lane.terminate_outbound_sessions"
        // Terminate takes no payload, so even zero bytes are unexpected.
        assertEquals("lane_payload_invalid:unexpected", msg(h.parse(term, args("tag" to "t"), ByteArray(0))))
        // "-" removes the tag; a slash, 65 characters or a number are rejected.
        listOf("-", "a/b", "t".repeat(65), 5).forEach { assertEquals("lane_args_invalid:tag", msg(h.parse(term, args("tag" to it), null))) }
        // Twelve copies of a five-character pattern plus four letters make a 64-character tag, so
        // letters, digits, dot, underscore and dash are allowed up to 64 characters.
        val tag = "A._-9".repeat(12) + "abcd"
        assertEquals(tag, (op(h.parse(term, args("tag" to tag), null)) as LaneSplitHost.Op.Terminate).tag)
    }

    @Test
    fun swapHintsAreShortStringsAndTheRequestFitsInUtf8Bytes() {
        val swap = "lane.swap_outbounds"
        val ok = body("request" to "q", "config" to "{}")
        // Each hint rejects empty, null, numeric and 129-character values.
        listOf("server_ip", "node_hash", "connection_session_id").forEach { k ->
            listOf("", null, 5, "x".repeat(129)).forEach { v -> assertEquals("lane_args_invalid:$k", msg(h.parse(swap, args(k to v), ok))) }
        }
        // A 128-character hint passes, and hints that are not given come back null.
        val s = op(h.parse(swap, args("node_hash" to "x".repeat(128)), ok)) as LaneSplitHost.Op.Swap
        assertEquals(listOf(null, "x".repeat(128), null), listOf(s.serverIp, s.nodeHash, s.connectionSessionId))
        // é is two UTF-8 bytes. 131,073 copies make 262,146 bytes and are rejected, while 131,072
        // copies make 262,144 bytes and pass, so the limit counts bytes, not characters.
        assertEquals("lane_request_too_large", msg(h.parse(swap, args(), body("request" to "é".repeat(131_073), "config" to "{}"))))
        assertNotNull(op(h.parse(swap, args(), body("request" to "é".repeat(131_072), "config" to "{}"))))
    }

    @Test
    fun ruleSetEnvelopesCheckArgsThenMethodThenBody() {
        val reload = "lane.reload_rule_set"
        val status = "lane.rule_set_status"
        // Args are checked before the method, so a bad request_id on an unknown method reports
        // request_id.
        assertEquals("lane_args_invalid:request_id", msg(h.parseRuleSet("lane.other", args("request_id" to ""), null)))
        assertEquals("lane_args_invalid:method", msg(h.parseRuleSet("lane.other", args(), null)))
        // rule_set_status takes no payload, and a name must be lowercase; a JSON null name selects
        // lane-dl.
        assertEquals("lane_payload_invalid:unexpected", msg(h.parseRuleSet(status, args(), ByteArray(0))))
        assertEquals("lane_args_invalid:name", msg(h.parseRuleSet(status, args("name" to "LANE-IP"), null)))
        assertEquals("lane-dl", op(h.parseRuleSet(status, args("name" to null), null)).name)
        // A valid file-kind body, in which options is JSON text rather than a nested object.
        val file = arrayOf("kind" to "file", "raw_sha256" to a, "path" to "/p", "options" to """{"force_retry":true}""")
        // Body failures: no payload, an unknown name, an unknown kind, an uppercase hash, a
        // missing path, options given as an object or as non-object text, and inline rules given
        // as an array, as unparsable text or as text holding a non-object element.
        listOf(
            null to "missing", body("name" to "lane-xx", *file) to "name", body("kind" to "url") to "kind", body(*file, "raw_sha256" to a.uppercase()) to "raw_sha256",
            body(*file.filter { it.first != "path" }.toTypedArray()) to "missing_path", body(*file, "options" to JSONObject()) to "options",
            body(*file, "options" to "[]") to "options", body("kind" to "inline", "rules" to JSONArray()) to "rules",
            body("kind" to "inline", "rules" to "[") to "rules", body("kind" to "inline", "name" to "lane-ip", "rules" to "[1]") to "rules",
        ).forEach { (p, want) -> assertEquals("lane_payload_invalid:$want", msg(h.parseRuleSet(reload, args(), p))) }
        // The name comes from the body, and options are parsed into a JSONObject.
        val f = op(h.parseRuleSet(reload, args(), body(*file, "name" to "lane-ip"))) as LaneSplitHost.RuleSetOp.ReloadFile
        assertEquals(listOf("lane-ip", a, "/p", true), listOf(f.name, f.rawSha256, f.path, f.options.getBoolean("force_retry")))
        assertEquals("lane-ip", op(h.parseRuleSet(reload, args(), body("kind" to "inline", "name" to "lane-ip", "rules" to "[]"))).name)
    }

    /**
     * Parses the text, applies the edit and reserialises it, so each case changes one part of a
     * known-good document.
     */
    private fun ref(text: String, edit: JSONObject.() -> Unit) = JSONObject(text).apply(edit).toString()

    @Test
    fun ruleSetRefIsAcceptedOnlyExactlyInSchema() {
        // The baseline is valid: desired is a rule_set file ref, and applied and lkg are present
        // but null.
        fun ruleRef(edit: JSONObject.() -> Unit = {}) = LaneRuleSetRef.parse(ref(
            """{"v":1,"desired":{"kind":"rule_set","generation":1,"raw_sha256":"$a","sha256":"$b","engine_bytes":0},"applied":null,"lkg":null,
            "inline_rules":[{"domain":"x.com","match_kind":"suffix","ports":[443]}],"flap":{"reentries":[1]},"confirmed_at":5,"hot_reload":false}""", edit,
        ))
        // FileRef holds generation, raw_sha256, sha256 and engine_bytes, in that order.
        assertEquals(LaneRuleSetRef.FileRef(1, a, b, 0), ruleRef()!!.desiredFile)
        val fileRef = """{"kind":"rule_set","generation":2,"raw_sha256":"$b","sha256":"$a","engine_bytes":9,"ready_at":1}"""
        val embedded = """{"kind":"embedded","digest":"$a","withdrawn":true,"withdrawn_at":3}"""
        // Accepted variations: applied with reason shed, a file lkg and an unknown top-level key.
        assertNotNull(ruleRef { put("applied", JSONObject(fileRef).put("reason", "shed")); put("lkg", JSONObject(fileRef)); put("version", "x") })
        // An embedded desired entry carries its withdrawn flag into the parsed ref.
        assertEquals(true, ruleRef { put("desired", JSONObject(embedded)) }!!.withdrawn)
        val d = "desired"
        // Each edit breaks one rule and must yield null. The edits are: a wrong v, a missing or
        // string hot_reload, missing applied or lkg keys, a fractional confirmed_at, a missing
        // flap, withdrawn on a rule_set entry, generation 0, a non-hash digest, an applied reason
        // other than shed, applied without ready_at, an embedded lkg, an unknown match_kind,
        // string ports, and a document too large in UTF-8 bytes although the extra key is
        // otherwise tolerated.
        listOf<JSONObject.() -> Unit>(
            { put("v", 2) }, { remove("hot_reload") }, { put("hot_reload", "true") }, { remove("applied") }, { remove("lkg") },
            { put("confirmed_at", 5.5) }, { remove("flap") },
            { getJSONObject(d).put("withdrawn", true) }, { getJSONObject(d).put("generation", 0) },
            { put(d, JSONObject(embedded).put("digest", "x")) },
            { put("applied", JSONObject(fileRef).put("reason", "other")) }, { put("applied", JSONObject(fileRef).apply { remove("ready_at") }) },
            { put("lkg", JSONObject("""{"kind":"embedded","digest":"$a","ready_at":1}""")) },
            { getJSONArray("inline_rules").getJSONObject(0).put("match_kind", "glob") },
            { getJSONArray("inline_rules").getJSONObject(0).put("ports", JSONArray().put("443")) }, { put("version", "é".repeat(131_072)) },
        ).forEachIndexed { i, edit -> assertNull("reject #$i", ruleRef(edit)) }
        // Builds a ref holding only n identical inline rules.
        fun rules(n: Int, domain: String = "d") = LaneRuleSetRef(null, false, 0, JSONArray().apply {
            repeat(n) { put(JSONObject().put("domain", domain).put("match_kind", "exact").put("ports", JSONArray())) }
        }).inlineRulesForCore()
        // 64 rules pass and 65 do not. Two rules whose domains are 32,800 UTF-8 bytes each also
        // fail, so a size bound applies apart from the count.
        assertEquals(listOf(true, false, false), listOf(rules(64), rules(65), rules(2, "é".repeat(16_400))).map { it != null })
    }

    @Test
    fun ipSetRefNeedsTheExactLayoutSizeAndAnAppliedKey() {
        fun ipRef(edit: JSONObject.() -> Unit = {}) = LaneIpSetRef.parse(ref(
            """{"v":1,"desired":{"kind":"ip_set","raw_sha256":"$a","gz_sha256":"$b","raw_bytes":64,"v4":2,"v6":1},"applied":null,"confirmed_at":7}""", edit,
        ))
        assertEquals(LaneIpSetRef.IpSet(a, b, 64, 2, 1), ipRef()!!.desired)
        val max = """{"kind":"ip_set","raw_sha256":"$a","gz_sha256":"$a","v4":5120,"v6":0,"raw_bytes":40976}"""
        assertNotNull(ipRef { put("desired", JSONObject(max)); put("applied", JSONObject(max).put("ready_at", 1)) })
        assertEquals(null to 7L, ipRef { put("desired", JSONObject("""{"kind":"none","withdrawn_at":3}""")) }!!.run { desired to confirmedAt })
        listOf<JSONObject.() -> Unit>(
            { put("v", "1") }, { remove("applied") }, { remove("confirmed_at") },
            { put("applied", JSONObject(max)) }, { put("desired", JSONObject(max).put("v4", 5121).put("raw_bytes", 40984)) },
            { getJSONObject("desired").put("raw_bytes", 65) }, { getJSONObject("desired").put("v6", -1) },
            { getJSONObject("desired").put("withdrawn_at", 3) },
            { put("desired", JSONObject("""{"kind":"none","withdrawn_at":"3"}""")) }, { put("version", "x".repeat(16_384)) },
        ).forEachIndexed { i, edit -> assertNull("reject #$i", ipRef(edit)) }
    }

    @Test
    fun ruleSetSelfStartPicksTheReloadMatchingAFreshGrantedRef() {
        val rules = JSONArray().put(JSONObject().put("domain", "x").put("match_kind", "exact").put("ports", JSONArray()))
        val fileA = LaneRuleSetRef.FileRef(1, a, b, 99)
        val (fa, fb, inl) = Triple(Declared.File(a), Declared.File(b), Declared.Inline)
        // By default the ref desires file a with engine_bytes 99, is confirmed at 0 and holds one
        // inline rule.
        fun ref(f: LaneRuleSetRef.FileRef? = fileA, withdrawn: Boolean = false, inline: JSONArray = rules) = LaneRuleSetRef(f, withdrawn, 0, inline)
        // cached lists the hashes the cache check reports as present; now defaults to 1 and scope
        // to true.
        fun d(decl: Declared, r: LaneRuleSetRef?, vararg cached: String, now: Long = 1, scope: Boolean = true) =
            LaneRuleSetSelfStart.decide(decl, r, now, scope) { it in cached }
        fun none(reason: String) = Action.None(reason)
        // Null or unparsable text is undeclared. Source inline wins even over a valid target, a
        // valid target wins over current_sha, and current_sha also counts alone. An uppercase
        // target with nothing else reads as inline.
        listOf(null to Declared.Undeclared, "nope" to Declared.Undeclared, """{"source":"inline","target_sha":"$a"}""" to inl,
            """{"target_sha":"$a","current_sha":"$b"}""" to fa, """{"current_sha":"$b"}""" to fb, """{"target_sha":"${a.uppercase()}"}""" to inl,
        ).forEach { (text, want) -> assertEquals(text, want, LaneRuleSetSelfStart.declaredOf(text)) }
        // 65 inline rules, one over the count limit.
        val tooMany = JSONArray().apply { repeat(65) { put(rules.get(0)) } }
        // Scope is checked before content. A cached desired file a is reloaded with engine_bytes
        // 99 and the inline rules. With the ref confirmed at 0, a matching declared a is
        // consistent at 86,400,000 but falls back to inline at 86,400,001. An uncached desired
        // file leaves a cached declared file or inline alone, while an uncached declared file b is
        // replaced by inline. Too many inline rules block even the cached-file reload.
        listOf(
            none("undeclared") to d(Declared.Undeclared, null), none("ref_unavailable") to d(inl, null),
            none("scope_mismatch") to d(inl, ref(), a, scope = false), Action.ReloadFile(a, 99, rules) to d(inl, ref(), a),
            Action.ReloadFile(a, 99, rules) to d(fb, ref(), a, b), none("consistent") to d(fa, ref(), a, now = 86_400_000),
            Action.ReloadInline(rules) to d(fa, ref(), a, now = 86_400_001), none("desired_not_cached") to d(fb, ref(), b),
            none("desired_not_cached") to d(inl, ref()), Action.ReloadInline(rules) to d(fb, ref()),
            Action.ReloadInline(rules) to d(fa, ref(null, true), a), none("consistent") to d(inl, ref(fileA, true), a),
            none("inline_rules_unavailable") to d(fb, ref(inline = tooMany), a),
        ).forEachIndexed { i, (want, got) -> assertEquals("case $i", want, got) }
    }

    @Test
    fun ipSetSelfStartReloadsRetriesOrWithdrawsByTheCoresState() {
        // An inline source reads as Empty. A failed state takes the valid target, or else
        // current_sha, with the failed flag set. State matching is case-sensitive, so Failed is
        // not failed. An uppercase current hash reads as Pending.
        listOf(null to Core.Undeclared, "{" to Core.Undeclared, """{"state":"ready","source":"inline","current_sha":"$a"}""" to Core.Empty,
            """{"state":"failed","target_sha":"x","current_sha":"$a"}""" to Core.FileSource(a, true),
            """{"state":"Failed","target_sha":"$a","current_sha":"$b"}""" to Core.FileSource(a, false),
            """{"source":"inline"}""" to Core.Empty, """{"state":"ready","current_sha":"${a.uppercase()}"}""" to Core.Pending,
        ).forEach { (text, want) -> assertEquals(text, want, LaneIpSetSelfStart.coreOf(text)) }
        val set = LaneIpSetRef.IpSet(a, b, 16, 0, 0)
        // Confirmed at 0, so the default now of 86,400,000 is the last moment at which the ref
        // counts as fresh.
        val fresh = LaneIpSetRef(set, 0)
        // Only hash a is ever reported as cached; remote is the scope flag.
        fun d(core: Core, ref: LaneIpSetRef?, cached: Boolean = true, now: Long = 86_400_000, remote: Boolean = true) =
            LaneIpSetSelfStart.decide(core, ref, now, remote) { cached && it == a }
        fun none(r: String) = LaneIpSetSelfStart.Action.None(r)
        fun reload(force: Boolean) = LaneIpSetSelfStart.Action.ReloadFile(a, force)
        val withdraw = LaneIpSetSelfStart.Action.Withdraw
        // A failed load of the desired file a is retried with force, while a failed other file or
        // a pending core reloads without force. A ref confirmed at 100 is still fresh at now 50.
        // One millisecond past freshness, a matching file is withdrawn. A ref with no desired set
        // withdraws from a pending core but leaves an empty core consistent.
        listOf(
            none("undeclared") to d(Core.Undeclared, fresh), none("ref_unavailable") to d(Core.Pending, null),
            none("scope_mismatch") to d(Core.FileSource(b, false), fresh, remote = false),
            none("desired_not_cached") to d(Core.FileSource(b, false), fresh, cached = false), none("consistent") to d(Core.FileSource(a, false), fresh),
            reload(true) to d(Core.FileSource(a, true), fresh), reload(false) to d(Core.FileSource(b, true), fresh), reload(false) to d(Core.Pending, fresh),
            reload(false) to d(Core.Empty, LaneIpSetRef(set, 100), now = 50), withdraw to d(Core.FileSource(a, false), fresh, now = 86_400_001),
            withdraw to d(Core.Pending, LaneIpSetRef(null, 0)), none("consistent") to d(Core.Empty, LaneIpSetRef(null, 0)),
        ).forEachIndexed { i, (want, got) -> assertEquals("case $i", want, got) }
        // Only a forced reload sets force_retry; otherwise the options are empty.
        assertEquals("""{"force_retry":true}""" to "{}", LaneIpSetSelfStart.options(true).toString() to LaneIpSetSelfStart.options(false).toString())
    }

    @Test
    fun arraySlicerFindsTopLevelElementsAndRejectsMalformedDocuments() {
        // Ranges are inclusive byte offsets, so each slice is cut from the bytes and not from the
        // string.
        fun slices(s: String) = s.toByteArray().let { bytes -> JsonArraySlicer.elements(bytes)?.map { String(bytes, it.first, it.last - it.first + 1, Charsets.UTF_8) } }
        // Commas and brackets inside strings, escaped quotes and backslashes, nested arrays, tabs
        // and a two-byte é do not split elements, and the whitespace around each element is left
        // out of its slice.
        assertEquals(listOf("1", "\"a,]\"", "{\"b\":[1,{}]}", "\"\\\"]\"", "\"\\\\\"", "[[]]", "\"é,\""),
            slices(""" [ 1 , "a,]" ,{"b":[1,{}]},"\"]", "\\",[[]]	,"é,"]
 """))
        // Element contents are not validated, so 1 2 comes back as one slice.
        assertEquals(listOf("1 2"), slices("[1 2]"))
        // An empty array surrounded by whitespace gives an empty list, not null.
        assertEquals(emptyList<String>(), slices(" [ \n] "))
        // Null for empty or blank text, non-arrays, trailing or doubled commas, unbalanced or
        // mismatched brackets, trailing text and unterminated strings.
        listOf("", " ", "[", "{}", "[1,", "[1,]", "[,1]", "[1,,2]", "[]]", "[]1", "[1]x", "[1}]", "[{]}", "[\"a]", "[\"a\\\"]")
            .forEach { assertNull(it, slices(it)) }
    }
}
