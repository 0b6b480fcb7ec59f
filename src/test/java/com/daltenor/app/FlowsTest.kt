/*
 * Tests the pending-flow channel calls backed by the ShadowRustCore flow store.
 * query.pending_flows reads recorded flows. command.acknowledge_uploaded_flows removes them by
 * flow id and record revision. Both run under the epoch and generation fence from the connect
 * reply. The tests cover stale fences, argument checks on fences, limits and keys, and cutting the
 * reply down when its payload is too large.
 */
package com.daltenor.app

import com.daltenor.app.vpnproc.CoreHostRuntime
import com.daltenor.stubs.ShadowRustCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowsTest : AppTest() {
    /**
     * Formats n as a 32-character lowercase hex id; for example, 1 becomes 31 zeros followed by 1.
     */
    private fun id(n: Int) = "%032x".format(n)

    /**
     * Records one flow at revision 1. pad adds bytes to make the row larger for the size test.
     */
    private fun record(n: Int, pad: Int = 0) = ShadowRustCore.recordFlow(
        JSONObject().put("flow_id", id(n)).put("record_revision", 1).put("outbound", "proxy")
            .put("upload", 1).put("download", 1).put("pad", "x".repeat(pad)),
    )

    private fun key(flowId: Any?, revision: Any? = 1) = mapOf("flow_id" to flowId, "record_revision" to revision)

    private fun pending(fence: Map<String, Any?>, limit: Int = 200): Map<String, Any?> =
        callMap("query.pending_flows", fence + ("limit" to limit))

    private fun rows(reply: Map<String, Any?>): List<String> =
        JSONArray(reply["value"] as String).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("flow_id") } }

    private fun ack(fence: Map<String, Any?>, vararg keys: Map<String, Any?>) =
        callMap("command.acknowledge_uploaded_flows", fence + ("keys" to keys.toList()))

    private fun connectedFence(): Map<String, Any?> {
        val (reply, _) = connectAndEstablish()
        return mapOf("epoch" to reply["epoch"], "generation" to reply["generation"])
    }

    @Test
    fun pendingFlowsAreReadAndAcknowledgedUnderTheSessionFence() {
        (1..3).forEach { record(it) }
        val fence = connectedFence()
        assertEquals(listOf(id(1), id(2), id(3)), rows(pending(fence)))
        // An uppercase id acks the same flow as its lowercase form, so both keys remove a row.
        val acked = ack(fence, key(id(1).uppercase()), key(id(2)))
        assertEquals(2 to 2, acked["removed"] to acked["requested"])
        assertEquals(listOf(id(3)), rows(pending(fence)))

        // One generation back and one epoch ahead both get STALE for reads and acks, and the
        // refused ack removes nothing.
        val oldGeneration = fence + ("generation" to (fence["generation"] as Long) - 1)
        val otherEpoch = fence + ("epoch" to (fence["epoch"] as Long) + 1)
        for (stale in listOf(oldGeneration, otherEpoch)) {
            assertEquals("STALE", pending(stale)["code"])
            assertEquals("STALE", ack(stale, key(id(3)))["code"])
        }
        assertEquals(listOf(id(3)), rows(pending(fence)))
    }

    @Test
    fun flowArgumentsAreChecked() {
        record(1)
        val epoch = CoreHostRuntime.obtain(app).controller.statusSnapshot().getLong("epoch")
        // With no session, generation 0 under the current epoch still reads pending flows.
        val idle = mapOf("epoch" to epoch, "generation" to 0L)
        assertEquals(listOf(id(1)), rows(pending(idle)))
        val fence = connectedFence()

        // Each of these fences is rejected as INVALID_ARGUMENT rather than STALE: a missing epoch,
        // epoch 0, a double or negative generation, and an epoch passed as a string.
        val badFences = listOf(
            mapOf("generation" to fence["generation"]),
            mapOf("epoch" to 0L, "generation" to fence["generation"]),
            fence + ("generation" to 1.0),
            fence + ("generation" to -1L),
            fence + ("epoch" to epoch.toString()),
        )
        for (bad in badFences) {
            assertEquals("$bad", "INVALID_ARGUMENT", pending(bad)["code"])
            assertEquals("$bad", "INVALID_ARGUMENT", ack(bad, key(id(1)))["code"])
        }
        // The limit must be an integer from 1 to 200; leaving it out is accepted.
        for (limit in listOf(0, 201, 5.0, "5")) {
            assertEquals("$limit", "INVALID_ARGUMENT", callMap("query.pending_flows", fence + ("limit" to limit))["code"])
        }
        assertEquals("OK", pending(fence, 1)["code"])
        assertEquals("OK", callMap("query.pending_flows", fence)["code"])

        // These key lists are rejected: an empty list, more than 200 keys, ids of 31 characters or
        // with a non-hex character, a numeric id, revision 0 or 2^32, a double revision, and the
        // same key twice differing only in case.
        val badKeys = listOf(
            emptyList(),
            (1..201).map { key(id(it)) },
            listOf(key(id(1).drop(1))),
            listOf(key("g" + id(1).drop(1))),
            listOf(key(1)),
            listOf(key(id(1), 0)),
            listOf(key(id(1), 4_294_967_296L)),
            listOf(key(id(1), 1.0)),
            listOf(key(id(1)), key(id(1).uppercase())),
        )
        for (keys in badKeys) {
            val reply = callMap("command.acknowledge_uploaded_flows", fence + ("keys" to keys))
            assertEquals("${keys.take(2)}", "INVALID_ARGUMENT", reply["code"])
        }
        // Revision 4,294,967,295 is the largest accepted. The two keys for id 1 differ in
        // revision, so they are not duplicates. The list holds 200 keys, but only id 1 at revision
        // 1 matches a stored row, so removed is 1.
        val accepted = ack(fence, key(id(1)), key(id(1), 4_294_967_295L), *(3..200).map { key(id(it)) }.toTypedArray())
        assertEquals(1 to 200, accepted["removed"] to accepted["requested"])
    }

    @Test
    fun pendingFlowsReplyIsHalvedUntilItFits() {
        val fence = connectedFence()
        // One 140,000-byte row plus 64 rows of 5,000 bytes make the full reply too large, so the
        // call fails with PAYLOAD_TOO_LARGE.
        record(0, pad = 140_000)
        (1..64).forEach { record(it, pad = 5_000) }
        assertEquals("PAYLOAD_TOO_LARGE", pending(fence)["code"])
        assertEquals(1, ack(fence, key(id(0)))["removed"])
        // With the big row gone and a limit of 64, the reply is still too large. It is halved
        // until it fits, from 64 to 32 to 16 rows, so the first 16 ids come back.
        assertEquals((1..16).map(::id), rows(pending(fence, 64)))
    }
}
