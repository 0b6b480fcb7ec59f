/*
 * Shared harness for the Robolectric app tests. AppTest resets the process-wide statics, then
 * builds MainActivity and records every channel event, so tests read state by scanning those
 * events. Channel calls are driven by pumping the main looper until the reply callback fires.
 * connectAndEstablish chains connect, consent and a service start into one step that the other
 * test classes build on.
 */
package com.daltenor.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.corehost.CoreHostModeManager
import com.daltenor.app.vpnproc.CoreHostRuntime
import com.daltenor.stubs.ShadowRustCore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * Base of the tests that run the app as it joins itself: the UI's channel calls through
 * MainActivity, the user's consent, the OS's service starts. Each test starts from a fresh
 * process state: the app's process-wide objects are rebuilt for the test's own Application.
 */
abstract class AppTest {
    lateinit var activity: MainActivity
    /**
     * A CopyOnWriteArrayList lets lastStatus iterate the events while the listener appends to
     * them, without a concurrent modification error.
     */
    val events = CopyOnWriteArrayList<Map<String, Any?>>()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        // Work an earlier test left on the startup I/O thread (dropped notices) must not land in this one.
        drainStartupIo()
        // Clearing all notifications keeps ones posted in an earlier test from showing up in this
        // one.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Each static is cleared by reflection, so its object is built again for this test's
        // Application instead of being reused from an earlier test.
        setStatic(CoreHostRuntime::class.java, "instance", null)
        setStatic(CoreHostModeManager::class.java, "initialized", false)
        setStatic(CoreHostHub::class.java, "host", null)
        setStatic(CoreRuntimeBootstrap::class.java, "coreInitialized", false)
        setStatic(CoreRuntimeBootstrap::class.java, "isGeoDataReady", false)
        setStatic(NativeSignalWatchdog::class.java, "sentinel", null)
        setStatic(NativeSignalWatchdog::class.java, "currentToken", 0L)
        setStatic(RelayVpnService::class.java, "vpnServiceInstance", null)
        setStatic(RelayVpnService::class.java, "isVpnRunning", false)
        VpnProtectContract.resetForTest()
        ShadowRustCore.reset()
        RelayVpnService.underlyingNetwork = null
        NativeDebugLogBridge.setCapture(false, 0)
        NativeDebugLogBridge.clear()
        // These steps run only after the resets above, so the manager sees initialized as false
        // and initializes again.
        CoreHostModeManager.initialize(app)
        VpnProcessStartup.markUiApplicationReady()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Every event the channel sends goes into events; lastStatus and state read the newest
        // status event from it.
        activity.channel.setEventListener { events += it }
    }

    /** One channel call as the UI makes it; waits for its result. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        val done = CountDownLatch(1)
        var result: Any? = null
        // The reply callback may run later, on the main looper, so it stores the result and then
        // counts down the latch.
        activity.onMethodCall(method, arguments) {
            result = it
            done.countDown()
        }
        // Between 5 ms waits the loop idles the main looper, since the reply may arrive only once
        // queued main-thread work has run. The final idle then runs anything the reply itself
        // posted.
        while (!done.await(5, TimeUnit.MILLISECONDS)) idle()
        idle()
        return result
    }

    @Suppress("UNCHECKED_CAST")
    fun callMap(method: String, arguments: Map<String, Any?> = emptyMap()) = call(method, arguments) as Map<String, Any?>

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until the work already queued on the startup I/O thread has run. */
    fun drainStartupIo() {
        val drained = CountDownLatch(1)
        // This task runs after everything already queued on that thread, so its countdown means
        // the queue is drained. After 5 seconds the wait gives up silently.
        VpnProcessStartup.submitIo { drained.countDown() }
        drained.await(5, TimeUnit.SECONDS)
    }

    fun idleUntil(what: String = "condition", condition: () -> Boolean) {
        // Polls in real time, not on the Robolectric clock, for up to 15 seconds. Each round idles
        // the main looper and sleeps 5 ms so background threads can make progress.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            idle()
            Thread.sleep(5)
        }
    }

    /**
     * Returns null until the first status event arrives; callers that use !! assume one already
     * has.
     */
    fun lastStatus(): Map<String, Any?>? = events.lastOrNull { it["type"] == "status" }

    fun state(): Any? = lastStatus()?.get("state")

    /**
     * The payload is a JSON object whose config field holds the config as a string, sent as bytes.
     */
    fun connectArgs(requestId: String = "req-connect", config: JSONObject = config()) = mapOf(
        "request_id" to requestId,
        "server_ip" to "127.0.0.1",
        "payload" to JSONObject().put("config", config.toString()).toString().toByteArray(),
    )

    /**
     * Builds a config with one outbound per tag, by default a single proxy outbound.
     */
    fun config(vararg tags: String = arrayOf("proxy")): JSONObject = JSONObject()
        .put("outbounds", JSONArray().apply { tags.forEach { put(JSONObject().put("tag", it)) } })

    /** Connect through the channel, grant consent, and let the OS start the service: CONNECTED. */
    fun connectAndEstablish(requestId: String = "req-connect"): Pair<Map<String, Any?>, ServiceController<AppVpnService>> {
        val reply = callMap("connect", connectArgs(requestId))
        check(reply["code"] == "OK") { "connect failed: $reply" }
        val consent = shadowOf(activity).nextStartedActivityForResult
        // A null prepare result makes VpnService.prepare report consent as held, so the OK result
        // leads to a service start.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val service = startService(shadowOf(activity).nextStartedService)
        idleUntil("connected") { state() == "connected" }
        return reply to service
    }

    /** The OS starting the VPN service with [intent] (null: a sticky restart); waits until it is ready. */
    fun startService(intent: Intent?): ServiceController<AppVpnService> {
        // Only create and one startCommand are run. Readiness is then read by reflection from the
        // private serviceReady field declared on RelayVpnService.
        val controller = Robolectric.buildService(AppVpnService::class.java, intent).create()
        controller.startCommand(0, 1)
        val service = controller.get()
        idleUntil("service ready") { getField(service, RelayVpnService::class.java, "serviceReady") == true }
        idle()
        return controller
    }

    companion object {
        fun setStatic(owner: Class<*>, name: String, value: Any?) {
            // isAccessible lets the harness write private statics. Passing null as the receiver
            // works only for static fields.
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }

        fun getField(target: Any, owner: Class<*>, name: String): Any? =
            owner.getDeclaredField(name).apply { isAccessible = true }.get(target)
    }
}
