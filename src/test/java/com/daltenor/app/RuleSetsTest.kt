/*
 * Tests reloading of named rule sets (lane-dl for domain rules, lane-ip for IP rules) on a
 * connected session, either from a cached file or from inline rules. Cached files are written
 * under filesDir with their SHA-256 in the name. A reload passes the path together with that
 * digest, so the file is checked before use. Calls carry the connect fence and a request id, with
 * the same replay and stale checks as the other lane calls. lane.rule_set_status reports source,
 * digest, rule count and state. Further tests cover reapplying rule sets recorded in ref.json
 * files on a headless restore, and releasing them under memory pressure.
 */
package com.daltenor.app

import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Intent
import com.daltenor.app.corehost.PayloadPipe
import com.daltenor.app.vpnproc.SessionSnapshot
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class RuleSetsTest : AppTest() {
    private val day = 86_400_000L

    private fun cached(dir: String, name: String, bytes: ByteArray): Pair<String, File> {
        // The digest both names the file, through the %s in the pattern, and is returned so it can
        // be passed as rawSha256.
        val sha = PayloadPipe.sha256Hex(bytes)
        return sha to File(app.filesDir, dir).apply { mkdirs() }.resolve(name.format(sha)).apply { writeBytes(bytes) }
    }

    /**
     * Domain rule files go in lane-rules, named lane-dl-<sha>.lrb.
     */
    private fun laneDl(bytes: ByteArray = "domain rules".toByteArray()) = cached("lane-rules", "lane-dl-%s.lrb", bytes)

    /**
     * IP rule files go in lane-ip-rules, named lane-ip-<sha>.lip. Their 24 bytes match ipRef's
     * default rawBytes.
     */
    private fun laneIp() = cached("lane-ip-rules", "lane-ip-%s.lip", ByteArray(24) { it.toByte() })

    /**
     * Builds a ref.json recording the desired rule set's digests and a confirmed_at time. The
     * headless test writes it with the current time.
     */
    private fun dlRef(sha: String, at: Long) = """{"v":1,"desired":{"kind":"rule_set","generation":1,"raw_sha256":"$sha",
        "sha256":"$sha","engine_bytes":12},"applied":null,"lkg":null,"inline_rules":[],"flap":{"reentries":[]},
        "confirmed_at":$at,"hot_reload":false}"""

    private fun ipRef(sha: String, at: Long, rawBytes: Int = 24) = """{"v":1,"desired":{"kind":"ip_set","raw_sha256":"$sha",
        "gz_sha256":"$sha","raw_bytes":$rawBytes,"v4":1,"v6":0},"applied":null,"confirmed_at":$at}"""

    private fun ruleSet(method: String, fence: Map<String, Any?>, id: String, vararg args: Pair<String, Any?>) =
        callMap(method, mapOf("epoch" to fence["epoch"], "generation" to fence["generation"], "requestId" to id) + args)

    private fun reloadFile(fence: Map<String, Any?>, id: String, sha: String, file: File, name: String = "lane-dl") =
        ruleSet("lane.reload_rule_set", fence, id, "name" to name, "kind" to "file", "rawSha256" to sha, "path" to file.path, "options" to "{}")

    private fun status(fence: Map<String, Any?>, name: String) =
        JSONObject(ruleSet("lane.rule_set_status", fence, "status", "name" to name)["status"] as String)

    @Test
    fun ruleSetsReloadFromTheCacheOrInline() {
        val (fence, _) = connectAndEstablish()
        val (dl, dlFile) = laneDl()
        val reload = reloadFile(fence, "f1", dl, dlFile)
        assertEquals(listOf("ok", 0), listOf(reload["outcome"], reload["rc"]))
        assertEquals(listOf("file", dl), status(fence, "lane-dl").let { listOf(it["source"], it["current_sha"]) })
        // Reusing request id f1 with inline arguments replays the stored reply from the file
        // reload.
        assertEquals(reload + ("replayed" to true), ruleSet("lane.reload_rule_set", fence, "f1", "kind" to "inline", "rules" to "[]"))

        val (ip, ipFile) = laneIp()
        assertEquals(0, reloadFile(fence, "f2", ip, ipFile, "lane-ip")["rc"])
        assertEquals(ip, status(fence, "lane-ip")["current_sha"])

        val rules = """[{"domain":"a.test","match_kind":"exact","ports":[]}]"""
        assertEquals(0, ruleSet("lane.reload_rule_set", fence, "i1", "kind" to "inline", "rules" to rules)["rc"])
        assertEquals(listOf("inline", 1), status(fence, "lane-dl").let { listOf(it["source"], it["rules"]) })
    }

    @Test
    fun ruleSetReloadsAreFencedAndChecked() {
        val (fence, _) = connectAndEstablish()
        val (dl, dlFile) = laneDl()
        fun outcome(reply: Map<String, Any?>) = listOf(reply["outcome"], reply["hostCode"], reply["message"])
        val outside = File(app.filesDir, dlFile.name).apply { writeBytes(dlFile.readBytes()) }
        // Two requests fail the path check: a file copied outside the lane-rules directory, and a
        // domain file sent under the name lane-ip.
        assertEquals(listOf("invalid_argument", "INVALID_ARGUMENT", "rule_set_path"), outcome(reloadFile(fence, "p", dl, outside)))
        assertEquals(listOf("invalid_argument", "INVALID_ARGUMENT", "rule_set_path"), outcome(reloadFile(fence, "n", dl, dlFile, "lane-ip")))
        // Inline rules for lane-ip are rejected as an invalid rules payload.
        assertEquals(listOf("invalid_argument", "INVALID_ARGUMENT", "lane_payload_invalid:rules"), outcome(
            ruleSet("lane.reload_rule_set", fence, "ip", "name" to "lane-ip", "kind" to "inline", "rules" to """[{"cidr":"10.0.0.0/8"}]""")))
        val next = fence + ("generation" to (fence["generation"] as Long) + 1)
        assertEquals(listOf("stale", "STALE", "rule_set_fence_stale"), outcome(reloadFile(next, "s", dl, dlFile)))

        // Overwriting the cached file makes its content disagree with the digest in the request.
        // The reload then fails with rc -1 and the status becomes failed.
        dlFile.writeText("tampered")
        val mismatch = reloadFile(fence, "m", dl, dlFile)
        assertEquals(listOf(-1, "rule set file missing or digest mismatch"), listOf(mismatch["rc"], mismatch["lastError"]))
        assertEquals("failed", status(fence, "lane-dl")["state"])
    }

    @Test
    fun headlessRestoreReappliesTheGrantedRuleSets() {
        val now = System.currentTimeMillis()
        val (dl, _) = laneDl()
        File(app.filesDir, "lane-rules/ref.json").writeText(dlRef(dl, now))
        val (ip, _) = laneIp()
        File(app.filesDir, "lane-ip-rules/ref.json").writeText(ipRef(ip, now))
        // The snapshot, together with a null prepare result meaning consent is granted, lets the
        // always-on start below restore the session headlessly.
        SessionSnapshotStore.save(app, SessionSnapshot(config().toString(), null, "127.0.0.1", now, null))
        ShadowVpnService.setPrepareResult(null)
        startService(Intent("android.net.VpnService"))
        idleUntil("restored") { state() == "connected" }
        val fence = lastStatus()!!
        // After the restore, both rule sets show the digests recorded in their ref.json, so they
        // were reapplied without any lane call.
        assertEquals(listOf("file", dl), status(fence, "lane-dl").let { listOf(it["source"], it["current_sha"]) })
        assertEquals(ip, status(fence, "lane-ip")["current_sha"])
    }

    @Test
    fun memoryPressureTrimsRuleSets() {
        val (fence, service) = connectAndEstablish()
        val (dl, dlFile) = laneDl()
        reloadFile(fence, "f1", dl, dlFile)
        // Debug logging is turned on for a minute so the trim line reaches debug.tail.
        call("debug.set", mapOf("enabled" to true, "expires_in_ms" to 60_000L))
        // Three trim levels are delivered, but only one trim line is logged: at the critical
        // level, releasing the one loaded rule set.
        listOf(TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_RUNNING_CRITICAL).forEach(service.get()::onTrimMemory)
        // Log lines carry a prefix ending in ": ", which is stripped before matching.
        fun trims() = (callMap("debug.tail")["lines"] as List<*>).map { "$it".substringAfter(": ") }.filter { it.startsWith("lane rule_set trim") }
        idleUntil("trim") { trims().isNotEmpty() }
        assertEquals(listOf("lane rule_set trim level=$TRIM_MEMORY_RUNNING_CRITICAL released=1"), trims())
    }
}
