package com.daltenor.app.vpnproc

import java.util.concurrent.Executor

import org.json.JSONObject

/**
 * Speed-probe dispatch on two lanes (general and liveness), each backed by its own executor.
 * Every request gets exactly one JSON reply: a probe that waited in the queue too long replies
 * with a queued-timeout body instead of running.
 */
class ProbeScheduler(
    private val general: Executor,
    private val liveness: Executor,
    private val clock: () -> Long,
    private val minRunMs: Long = 500,
) {
    enum class Lane(val wire: String) {
        GENERAL("general"),
        LIVENESS("liveness");

        companion object {
            /**
             * Null or unknown wire values map to GENERAL.
             */
            fun fromWire(value: String?): Lane = if (value == LIVENESS.wire) LIVENESS else GENERAL
        }
    }

    /**
     * Runs [run] with the deadline remaining after queue wait; [reply] ALWAYS receives exactly one
     * JSON string — even when the executor rejects the request (the rejection reply is an error
     * JSON).
     */
    fun submit(lane: Lane, deadlineMs: Long, run: (Long) -> String, reply: (String) -> Unit) {
        val enqueuedAt = clock()
        val executor = if (lane == Lane.LIVENESS) liveness else general
        try {
            executor.execute {
                // Queue wait is counted from submit. Example: deadline 3000 ms, queued 2600 ms,
                // remaining 400 ms is below 500, so it replies queued_timeout.
                val queuedMs = clock() - enqueuedAt
                val remaining = deadlineMs - queuedMs
                if (remaining < minRunMs) {
                    reply(queuedTimeout(queuedMs))
                    return@execute
                }
                // A failure inside `run` still produces a reply, as an error JSON.
                val body = try {
                    // run receives only the budget left after the queue wait, not the original
                    // deadline.
                    run(remaining)
                } catch (t: Throwable) {
                    // Throwable is caught, not only Exception; a null message falls back to a
                    // fixed text.
                    errorJson(t.message ?: "latency probe failed")
                }
                reply(body)
            }
        } catch (t: Throwable) {
            // Executor rejection still replies, so the caller is never left without an answer.
            reply(errorJson("probe executor rejected the request: ${t.message}"))
        }
    }

    companion object {
        const val STAGE_QUEUED_TIMEOUT = "queued_timeout"
        const val GENERAL_LANE_SIZE = 8

        fun errorJson(message: String): String =
            JSONObject().put("ok", false).put("error", message).toString()

        fun queuedTimeout(queuedMs: Long): String = JSONObject()
            .put("ok", false)
            .put("failure_kind", "probe_queued")
            .put("degraded", true)
            .put("failure_stage", STAGE_QUEUED_TIMEOUT)
            .put("queued_ms", queuedMs)
            .put("error", "probe queue saturated before the probe could start")
            .toString()
    }
}
