/*
 * Tests the query calls that read engine state: last error, hydra subscription, runtime status,
 * capabilities, traffic totals, recent flows and speed. A failed connect sets the last error, and
 * a later good connect clears it. Flows recorded through ShadowRustCore then feed the egress and
 * recent-flow queries.
 */
package com.daltenor.app

import com.daltenor.stubs.ShadowRustCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueriesTest : AppTest() {
    /**
     * Asserts the OK code and returns the string value. The value can be null, as query.last_error
     * shows after a good connect.
     */
    private fun value(method: String, args: Map<String, Any?> = emptyMap()): String? =
        callMap(method, args).also { assertEquals("OK", it["code"]) }["value"] as String?

    private fun json(method: String, args: Map<String, Any?> = emptyMap()) = JSONObject(value(method, args)!!)

    /**
     * Builds a flow record whose flow_id is n written as 32-digit zero-padded hex.
     */
    private fun flow(n: Int, outbound: String, up: Long, down: Long) = JSONObject()
        .put("flow_id", "%032x".format(n)).put("record_revision", 1)
        .put("outbound", outbound).put("upload", up).put("download", down)

    @Test
    fun queriesReadTheEngine() {
        // A config that is a JSON array instead of an object makes connect fail with
        // CORE_START_FAILED.
        val bad = callMap("connect", connectArgs("req-bad").plus(
            "payload" to JSONObject().put("config", "[]").toString().toByteArray()))
        assertEquals("CORE_START_FAILED", bad["code"])
        assertEquals("config is not a JSON object", value("query.last_error"))

        val payload = JSONObject().put("config", config("proxy", "direct").toString())
            .put("hydra", JSONObject().put("sub", "s1").toString())
        assertEquals("OK", callMap("connect", connectArgs().plus("payload" to payload.toString().toByteArray()))["code"])
        assertNull(value("query.last_error"))
        val hydra = json("query.hydra_status")
        assertEquals(true, hydra["subscribed"])
        assertEquals("s1", hydra.getJSONObject("subscription")["sub"])
        val runtime = json("query.runtime_status")
        assertEquals(true, runtime["running"])
        assertEquals("""["proxy","direct"]""", runtime.getJSONArray("outbounds").toString())
        assertEquals(5, json("query.capabilities")["jni_abi"])
        assertEquals(5, call("query.jni_abi"))

        ShadowRustCore.recordFlow(flow(1, "proxy", 10, 20))
        ShadowRustCore.recordFlow(flow(2, "direct", 100, 200))
        ShadowRustCore.recordFlow(flow(3, "proxy", 1, 2))
        // Totals without a tag count only the proxy flows: upload 10 + 1 = 11 and download 20 + 2
        // = 22. The direct flow's 100 and 200 are left out.
        json("query.egress_traffic").let { assertEquals(11L to 22L, it.getLong("upload") to it.getLong("download")) }
        json("query.egress_traffic", mapOf("tag" to "direct")).let { assertEquals(100L, it.getLong("upload")) }
        assertEquals(3, JSONArray(value("query.recent_flows")).length())
        // A limit of 0 yields only the newest flow, flow 3.
        val newest = JSONArray(value("query.recent_flows", mapOf("limit" to 0)))
        assertEquals(listOf("%032x".format(3)), (0 until newest.length()).map { newest.getJSONObject(it)["flow_id"] })

        val speed = callMap("query.traffic_speed")
        assertEquals("OK", speed["code"])
        // The speed reply carries upload and download as doubles at its top level, and both are
        // 0.0 here.
        assertEquals(0.0 to 0.0, speed["upload"] to speed["download"])
    }
}
