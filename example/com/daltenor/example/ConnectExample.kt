/*
 * Drives one full connect, consent, service start, swap, query and disconnect cycle through
 * MainActivity under Robolectric, printing each channel reply and each change of status state. The
 * call helper sends a method through MainActivity.onMethodCall and pumps the main looper until the
 * reply arrives. idleUntil pumps the looper until the event listener has recorded a given state.
 * The steps must run in this order: the connect reply supplies the epoch and generation that fence
 * the swap, and consent has to be granted before MainActivity starts the service.
 */
package com.daltenor.example

import android.app.Activity
import android.os.Looper
import com.daltenor.app.AppVpnService
import com.daltenor.app.MainActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The example the README's start command runs: the app under Robolectric, with this class doing
 * only the host's part, as the Dart UI calling the channel, the user granting VPN consent and the
 * OS starting the VPN service and handing it the TUN. Not a test: the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectExample {
    /**
     * A single outbound tagged "proxy" of type direct. It goes into the connect payload and is
     * sent again with the swap, so both calls carry the same base configuration.
     */
    private val config = JSONObject()
        .put("outbounds", JSONArray().put(JSONObject().put("tag", "proxy").put("type", "direct")))
        .toString()

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Starts empty, so the first status event always prints; after that only changes of state
        // print. idleUntil polls this variable.
        var lastState = ""
        activity.channel.setEventListener { event ->
            if (event["type"] == "status" && event["state"] != lastState) {
                lastState = event["state"] as String
                println("status event: state=$lastState vpn_established=${event["vpn_established"]} generation=${event["generation"]}")
            }
        }

        // The payload is sent as raw bytes, because CoreHostChannel takes the "payload" key out of
        // the arguments and forwards the byte array on its own. An OK reply also makes
        // MainActivity begin the VPN start for the returned epoch and generation.
        val connect = call(activity, "connect", mapOf(
            "request_id" to "example-connect",
            "server_ip" to "127.0.0.1",
            "payload" to JSONObject().put("config", config).toString().toByteArray(),
        )) as Map<*, *>
        println("connect -> $connect")

        // The user grants consent in the system dialog MainActivity opened.
        val consent = shadowOf(activity).nextStartedActivityForResult
        // With a null prepare result, later VpnService.prepare calls report consent as held.
        // receiveResult then delivers RESULT_OK to onActivityResult, which reports the grant and
        // starts the service.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // The OS starts the VPN service with the intent MainActivity sent, and the service
        // establishes the TUN.
        val service = Robolectric.buildService(AppVpnService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1)
        // Waits up to 20 seconds for a "connected" status event, pumping the main looper between
        // checks.
        idleUntil { lastState == "connected" }

        // The swap is fenced with the same epoch and generation the connect reply returned and
        // MainActivity passed to the VPN service.
        val epoch = connect["epoch"]
        val generation = connect["generation"]
        println("lane.swap_outbounds -> " + call(activity, "lane.swap_outbounds", mapOf(
            "epoch" to epoch, "generation" to generation, "requestId" to "example-swap",
            "request" to JSONObject().put("outbounds", JSONArray().put(JSONObject().put("tag", "proxy-b"))).toString(),
            "config" to config,
        )))
        println("query.runtime_status -> " + call(activity, "query.runtime_status", emptyMap<String, Any>()))
        println("disconnect -> " + call(activity, "disconnect", mapOf("request_id" to "example-disconnect", "user_stopped" to true)))
        // The stop intent is read from the application's started services only after the status
        // has reached idle.
        idleUntil { lastState == "idle" }
        // The OS delivers the stop the controller sent to the service.
        service.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        // Drains work that the stop command posted to the main thread before the service is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        service.destroy()
    }

    /**
     * Blocks the calling thread on the latch in 10 ms waits and idles the main looper between
     * them, so replies posted to the main thread can arrive. There is no deadline here because
     * every host call in CoreHostChannel has an IPC_TIMEOUT reply scheduled. After the reply, one
     * more idle runs anything it queued on the main thread, such as MainActivity's startVpn.
     */
    private fun call(activity: MainActivity, method: String, arguments: Map<String, Any?>): Any? {
        val done = CountDownLatch(1)
        var result: Any? = null
        activity.onMethodCall(method, arguments) {
            result = it
            done.countDown()
        }
        while (!done.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // Throws IllegalStateException("timed out") once 20 seconds have passed without the
            // condition holding; the 10 ms sleep gives other threads time to progress.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
