/*
 * Turns UI method calls into core host calls and host replies into channel results. call routes by
 * method: LaneSplitChannel builds and translates lane methods and query.jni_abi, and unknown
 * methods get an unsupported reply at once. Fire-and-forget methods get OK immediately while their
 * host call still goes out; the rest wait for the host's reply, converted by JsonMaps. Every host
 * call goes through host, which races the real reply against a timeout on a shared scheduler and
 * lets only the first reach the caller.
 */
package com.daltenor.app.corehost

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The method channel the UI calls: lane methods and `query.jni_abi` through [LaneSplitChannel],
 * every other protocol method as plain maps through [JsonMaps]. Each call gets one result, the
 * IPC_TIMEOUT reply once [CoreHostProtocol.uiTimeoutMs] has passed without the host's answer.
 */
class CoreHostChannel(private val context: Context) {

    /** Receives the host's `status`, `bundle_status` and `engine_ready` events as maps. */
    fun setEventListener(listener: ((Map<String, Any?>) -> Unit)?) {
        // Stored in CoreHostHub, so the listener is process-wide and a later channel replaces it;
        // null clears it. Events of other types are dropped.
        CoreHostHub.eventListener = listener?.let { onEvent ->
            { event: JSONObject ->
                if (event.optString(CoreHostProtocol.KEY_TYPE) in EVENTS) onEvent(JsonMaps.toMap(event))
            }
        }
    }

    fun call(method: String, arguments: Map<*, *>?, result: (Any?) -> Unit) {
        if (method.startsWith("lane.") || method == CoreHostProtocol.M_QUERY_JNI_ABI) {
            when (val built = LaneSplitChannel.buildHostCall(method, arguments)) {
                is LaneSplitChannel.BuildResult.Invalid -> result(LaneSplitChannel.localResult(built.error))
                is LaneSplitChannel.BuildResult.Call -> host(method, built.value.args, built.value.payload) { reply ->
                    result(
                        if (method == CoreHostProtocol.M_QUERY_JNI_ABI) LaneSplitChannel.jniAbiResult(reply)
                        else LaneSplitChannel.toChannelResult(method, reply),
                    )
                }
            }
            return
        }
        if (!CoreHostProtocol.isKnownMethod(method)) {
            result(JsonMaps.toMap(CoreHostProtocol.unsupported(method)))
            return
        }
        // The payload travels separately from the JSON arguments; a value that is not a ByteArray
        // becomes null.
        val args = JsonMaps.fromMap(arguments?.filterKeys { it != "payload" })
        val payload = arguments?.get("payload") as? ByteArray
        if (method in CoreHostProtocol.FIRE_AND_FORGET) {
            host(method, args, payload) {}
            // OK is returned before the host answers, and the host's reply is discarded.
            result(JsonMaps.toMap(CoreHostProtocol.ok()))
            return
        }
        host(method, args, payload) { reply -> result(JsonMaps.toMap(reply)) }
    }

    private fun host(method: String, args: JSONObject, payload: ByteArray?, reply: (JSONObject) -> Unit) {
        val answered = AtomicBoolean(false)
        // compareAndSet lets exactly one of the timeout and the host reply through, so a host
        // reply that arrives after the timeout is dropped.
        val once: (JSONObject) -> Unit = { if (answered.compareAndSet(false, true)) reply(it) }
        val timeout = timer.schedule(
            {
                once(
                    CoreHostProtocol.reply(
                        CoreHostProtocol.Code.IPC_TIMEOUT,
                        CoreHostProtocol.hostErrorString(CoreHostProtocol.Code.IPC_TIMEOUT),
                    ),
                )
            },
            CoreHostProtocol.uiTimeoutMs(method, args),
            TimeUnit.MILLISECONDS,
        )
        CoreHostHub.host(context).call(method, args, payload) {
            // cancel(false) does not interrupt a timeout that is already running; once still keeps
            // the result single.
            timeout.cancel(false)
            once(it)
        }
    }

    private companion object {
        val EVENTS = setOf(
            CoreHostProtocol.EVENT_STATUS,
            CoreHostProtocol.EVENT_BUNDLE_STATUS,
            CoreHostProtocol.EVENT_ENGINE_READY,
        )

        /**
         * One daemon thread shared by all channels, so pending timeouts never keep the process
         * alive.
         */
        val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "corehost-channel-timeout").apply { isDaemon = true }
        }
    }
}
