/*
 * Tests the lane calls that change a connected session in place: swapping outbounds, reloading
 * routing and terminating outbound sessions. Each call carries the epoch and generation from the
 * connect reply as a fence, plus a request id. Replies report an outcome, a return code and
 * whether the session snapshot was saved. A repeated request id returns the first reply marked as
 * replayed, and routing over 16 MiB travels through a staged file. Calls against a pending or
 * stale fence, or with malformed arguments, are turned away.
 */
package com.daltenor.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanesTest : AppTest() {

    /**
     * Fence values are copied from whatever map is passed in, so a connect reply or an altered
     * copy of it can be used to test stale fences.
     */
    private fun lane(method: String, fence: Map<String, Any?>, id: String, vararg args: Pair<String, Any?>) =
        callMap(method, mapOf("epoch" to fence["epoch"], "generation" to fence["generation"], "requestId" to id) + args)

    /**
     * query.runtime_status returns its data as a JSON string in value, which is parsed here.
     */
    private fun runtime() = JSONObject(callMap("query.runtime_status")["value"] as String)

    private fun outcome(result: Map<String, Any?>) = listOf(result["outcome"], result["hostCode"], result["message"])

    @Test
    fun lanesSwapReloadAndTerminateOnTheConnectedSession() {
        val (fence, _) = connectAndEstablish()
        val config = config("proxy", "alt").toString()
        val request = JSONObject().put("outbounds", JSONArray().put(JSONObject().put("tag", "alt"))).toString()
        val swap = lane("lane.swap_outbounds", fence, "s1", "request" to request, "config" to config)
        assertEquals(listOf("ok", 1, "saved", false), listOf(swap["outcome"], swap["rc"], swap["snapshot"], swap["replayed"]))
        assertEquals(config, SessionSnapshotStore.load(app)!!.configJson)
        assertEquals(JSONArray(listOf("proxy", "alt")).toString(), runtime().getJSONArray("outbounds").toString())
        // Reusing request id s1, even with different arguments, returns the first reply unchanged
        // apart from replayed=true.
        assertEquals(swap + ("replayed" to true), lane("lane.swap_outbounds", fence, "s1", "request" to "{}", "config" to "{}"))

        val reload = lane("lane.reload_routing", fence, "r1", "routing" to """{"rules":[]}""", "config" to config)
        assertEquals(listOf("ok", 0, "string", "saved"), listOf(reload["outcome"], reload["rc"], reload["via"], reload["snapshot"]))
        assertEquals(true, runtime().getBoolean("routing_loaded"))

        assertEquals("ok", lane("lane.terminate_outbound_sessions", fence, "t1", "tag" to "alt")["outcome"])
        val unknown = lane("lane.terminate_outbound_sessions", fence, "t2", "tag" to "gone")
        assertEquals(listOf("rejected", -1, "unknown outbound: gone"), listOf(unknown["outcome"], unknown["rc"], unknown["lastError"]))
    }

    @Test
    fun routingPast16MiBIsReloadedThroughAStagedFile() {
        val (fence, _) = connectAndEstablish()
        // Padding of 16 × 1024 × 1024 characters plus the JSON wrapper puts the payload just past
        // 16 MiB. The reply's via therefore becomes file instead of string.
        val routing = """{"pad":"${"x".repeat(16 * 1024 * 1024)}"}"""
        val reload = lane("lane.reload_routing", fence, "big", "routing" to routing, "config" to config().toString())
        assertEquals(listOf("ok", 0, "file"), listOf(reload["outcome"], reload["rc"], reload["via"]))
        assertEquals(true, runtime().getBoolean("routing_loaded"))
        // The staging directory under noBackupFilesDir must be empty after the reload, so the
        // staged file has been removed once used.
        assertEquals(emptyList<File>(), File(app.noBackupFilesDir, "lane-reload").listFiles()!!.toList())
    }

    @Test
    fun laneCallsAreFencedAndValidated() {
        // A connect without an established tunnel leaves the session pending. A lane call on its
        // fence is then reported busy, awaiting the TUN.
        val pending = callMap("connect", connectArgs())
        assertEquals(listOf("busy", "BUSY", "lane_session_awaiting_tun"),
            outcome(lane("lane.terminate_outbound_sessions", pending, "t1", "tag" to "proxy")))
        // Raising the generation by one makes the fence newer than the session's, and it is
        // rejected as stale.
        val next = pending + ("generation" to (pending["generation"] as Long) + 1)
        assertEquals(listOf("stale", "STALE", "lane_fence_stale"),
            outcome(lane("lane.terminate_outbound_sessions", next, "t2", "tag" to "proxy")))
        // A missing requestId is caught locally (LOCAL_INVALID). A tag containing a space is
        // rejected with INVALID_ARGUMENT.
        assertEquals(listOf("invalid_argument", "LOCAL_INVALID", "lane_args_invalid:request_id"),
            outcome(callMap("lane.swap_outbounds", mapOf("epoch" to 1L, "generation" to 1L))))
        assertEquals(listOf("invalid_argument", "INVALID_ARGUMENT", "lane_args_invalid:tag"),
            outcome(lane("lane.terminate_outbound_sessions", pending, "t3", "tag" to "two words")))
    }
}
