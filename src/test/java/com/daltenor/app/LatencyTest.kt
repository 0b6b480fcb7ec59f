/*
 * Tests the latency probes against two targets: a loopback ServerSocket that accepts connections,
 * and a port that was bound and then closed, so nothing listens on it. probe.latency returns
 * milliseconds as a string, or -1 on failure. probe.latency_ex returns a JSON object with ok,
 * target and timing fields. Targets are given either as outbound JSON (as payload bytes or as a
 * string) or as a host and port.
 */
package com.daltenor.app

import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LatencyTest : AppTest() {
    /**
     * A backlog of 50 on the loopback address lets the probes connect without the test ever
     * calling accept.
     */
    private val server = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
    /**
     * The port comes from a socket that use closes at once, so connections to it are expected to
     * be refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @After
    fun closeServer() = server.close()

    private fun outbound(port: Int) = JSONObject().put("tag", "node").put("server", "127.0.0.1").put("server_port", port).toString()

    private fun probe(method: String, args: Map<String, Any?>): String =
        callMap(method, args).also { assertEquals("OK", it["code"]) }["value"] as String

    private fun probeEx(args: Map<String, Any?>) = JSONObject(probe("probe.latency_ex", args))

    @Test
    fun probesMeasureThroughTheCoreAndByTcpConnect() {
        assertTrue(probe("probe.latency", mapOf("outbound_json" to outbound(server.localPort))).toLong() >= 0)
        val ex = probeEx(mapOf("payload" to outbound(server.localPort).toByteArray()))
        assertEquals(true, ex["ok"])
        assertEquals("127.0.0.1:${server.localPort}", ex["target"])

        val tcp = mapOf("host" to "127.0.0.1", "port" to server.localPort)
        assertTrue(probe("probe.latency", tcp).toLong() >= 0)
        val legacy = probeEx(tcp + ("lane" to "liveness"))
        // A host/port probe on the liveness lane reports a cold fallback, and its returned time
        // equals the cold time.
        assertEquals(true to true, legacy["ok"] to legacy["used_cold_fallback"])
        assertEquals(legacy["returned_ms"], legacy["cold_ms"])
    }

    @Test
    fun unreachableOrMissingTargetsFail() {
        assertEquals("-1", probe("probe.latency", mapOf("outbound_json" to outbound(closedPort))))
        assertEquals(false, probeEx(mapOf("outbound_json" to outbound(closedPort)))["ok"])
        val closed = mapOf("host" to "127.0.0.1", "port" to closedPort, "lane" to "liveness")
        assertEquals("-1", probe("probe.latency", closed))
        probeEx(closed).let { assertEquals(false to -1, it["ok"] to it["returned_ms"]) }
        // A host without a port fails with -1. An empty request makes latency_ex return an error
        // message instead.
        assertEquals("-1", probe("probe.latency", mapOf("host" to "127.0.0.1")))
        assertEquals("invalid latency probe request", probeEx(emptyMap())["error"])

        // When both payload and outbound_json are given, the payload wins, since only it points at
        // the listening port.
        val both = mapOf("payload" to outbound(server.localPort).toByteArray(), "outbound_json" to outbound(closedPort))
        assertEquals(true, probeEx(both)["ok"])

        // After a VPN session is declared, a direct host/port probe returns -1 even to the
        // reachable server.
        VpnProtectContract.declareVpnSession(true)
        assertEquals("-1", probe("probe.latency", mapOf("host" to "127.0.0.1", "port" to server.localPort)))
    }
}
