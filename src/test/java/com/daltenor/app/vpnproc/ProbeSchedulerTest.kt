/*
 * Drives ProbeScheduler with a general lane that only queues tasks, a liveness lane that always
 * rejects, and a manual clock. Queued tasks are then run at chosen times to see how the remaining
 * budget and the replies come out.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.vpnproc.ProbeScheduler.Lane
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProbeSchedulerTest {
    private var now = 0L
    private val queued = ArrayDeque<Runnable>()
    private val replies = mutableListOf<JSONObject>()
    private val scheduler = ProbeScheduler(
        general = Executor { queued += it },
        liveness = { throw RejectedExecutionException("lane full") },
        clock = { now },
    )

    private fun submit(run: (Long) -> String) =
        scheduler.submit(Lane.GENERAL, 3_000, run) { replies += JSONObject(it) }

    /**
     * Sets the clock before running, so the task sees its queueing time as elapsed.
     */
    private fun runQueuedAt(time: Long) {
        now = time
        queued.removeFirst().run()
    }

    @Test
    fun probesGetTheBudgetLeftAfterQueueingOrTimeOut() {
        val budgets = mutableListOf<Long>()
        // Both probes queue at 0 with 3,000 ms. The first runs at 2,500 and gets the 500 left. The
        // second, at 2,501, never runs and replies with a queued timeout that reports 2,501 ms.
        repeat(2) { submit { budgets += it; """{"ok":true}""" } }
        runQueuedAt(2_500)
        runQueuedAt(2_501)
        assertEquals(listOf(500L), budgets)
        assertEquals(true, replies[0]["ok"])
        assertEquals(ProbeScheduler.STAGE_QUEUED_TIMEOUT, replies[1]["failure_stage"])
        assertEquals(2_501, replies[1]["queued_ms"])
    }

    @Test
    fun failingProbesStillReplyOnce() {
        // An exception's message is reported, while an Error such as StackOverflowError gets a
        // generic message; each probe still replies exactly once.
        submit { throw IllegalStateException("boom") }
        submit { throw StackOverflowError() }
        runQueuedAt(0)
        runQueuedAt(0)
        // A rejection by the liveness executor replies at once, with ok false and the rejection
        // text.
        scheduler.submit(Lane.LIVENESS, 3_000, { "{}" }) { replies += JSONObject(it) }
        assertEquals(listOf("boom", "latency probe failed"), replies.take(2).map { it["error"] })
        assertEquals(3, replies.size)
        assertEquals(false, replies[2]["ok"])
        assertTrue(replies[2].getString("error").contains("lane full"))
    }
}
