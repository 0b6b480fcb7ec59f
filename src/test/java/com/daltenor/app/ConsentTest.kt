/*
 * Tests how VPN consent gates a session. After connect, the state stays awaiting_tun while the
 * consent activity is open. A denial ends the session without starting the service. A grant
 * delivered to a recreated activity still starts the service for the right generation. The consent
 * and engine-ready calls act only when their epoch and generation match the current session. The
 * private helpers wrap the harness's channel calls.
 */
package com.daltenor.app

import android.app.Activity
import com.daltenor.app.vpnproc.CoreHostRuntime
import com.jalvirix.app.RustCore
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConsentTest : AppTest() {

    private fun code(method: String, args: Map<String, Any?>) = callMap(method, args)["code"]

    /**
     * Asks the core controller to recycle and waits for its callback. The returned Boolean is
     * whatever the controller reported: false while the UI is in the foreground, true once it is
     * in the background.
     */
    private fun recycle(): Boolean {
        val done = AtomicReference<Boolean>()
        CoreHostRuntime.obtain(app).controller.recycle("test") { done.set(it) }
        idleUntil("recycle done") { done.get() != null }
        return done.get()
    }

    @Test
    fun deniedConsentStopsTheSession() {
        callMap("connect", connectArgs())
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("awaiting_tun", state())
        // Cancelling the consent intent stands in for the user refusing. The test then waits for
        // idle and expects no service start, a stopped core and no snapshot.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        idleUntil("stopped") { state() == "idle" }
        assertEquals("consent_denied", (lastStatus()!!["last_stop"] as Map<*, *>)["reason"])
        assertNull(shadowOf(activity).nextStartedService)
        assertFalse(RustCore.isRunning())
        assertFalse(SessionSnapshotStore.exists(app))
    }

    @Test
    fun consentGrantedAfterTheActivityIsRecreatedStartsTheService() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = screen.get()
        val reply = callMap("connect", connectArgs())
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Recreating the activity between the consent request and its result checks that the
        // pending consent survives a new MainActivity instance.
        activity = screen.recreate().get()
        // A null prepare result makes VpnService.prepare report consent as already held, so the OK
        // result goes straight to a service start.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(activity).nextStartedService
        // The start intent must carry the connect reply's generation, so the service is tied to
        // this session.
        assertEquals(reply["generation"], start.getLongExtra(RelayVpnService.EXTRA_CORE_GENERATION, -1))
        startService(start)
        idleUntil("connected") { state() == "connected" }
    }

    @Test
    fun consentCallsAreFencedToTheAwaitingGeneration() {
        val reply = callMap("connect", connectArgs())
        // fence carries the connect reply's epoch and generation. stale keeps the epoch but names
        // generation 99, which is not the awaiting one.
        val fence = mapOf("epoch" to reply["epoch"], "generation" to reply["generation"])
        val stale = mapOf("epoch" to reply["epoch"], "generation" to 99L)
        assertEquals("OK", code("consent_pending", fence + ("pending" to true)))
        // A missing pending or granted flag is an argument error even under a valid fence. A wrong
        // generation or epoch gives STALE instead.
        assertEquals("INVALID_ARGUMENT", code("consent_pending", fence))
        assertEquals("STALE", code("consent_pending", stale + ("pending" to true)))
        assertEquals("INVALID_ARGUMENT", code("consent_result", fence))
        assertEquals("STALE", code("consent_result", stale + ("granted" to false)))
        assertEquals("STALE", code("consent_result", fence + ("epoch" to 7L) + ("granted" to false)))
        assertEquals("awaiting_tun", state())
        // An accepted grant does not move the state by itself. In the other tests the state
        // reaches connected only after the service is started.
        assertEquals("OK", code("consent_result", fence + ("granted" to true)))
        assertEquals("awaiting_tun", state())
    }

    @Test
    fun engineReadyAckAndForegroundFollowTheSession() {
        val (reply, _) = connectAndEstablish()
        val gen = (reply["generation"] as Number).toLong()
        call("ui.foreground", mapOf("foreground" to true))
        idleUntil("foreground") { lastStatus()!!["ui_foreground"] == true }
        // While the UI reports itself in the foreground, recycle declines and returns false. After
        // it goes to the background, the same call returns true and the session reconnects.
        assertFalse(recycle())
        call("ui.foreground", mapOf("foreground" to false))
        idleUntil("background") { lastStatus()!!["ui_foreground"] == false }
        assertEquals(true, recycle())
        idleUntil("reconnected") { state() == "connected" }
        // Acks the engine-ready notice for one epoch and generation and returns the reply's acked
        // flag.
        fun ack(epoch: Any?, generation: Long) =
            callMap("engine_ready.ack", mapOf("epoch" to epoch, "generation" to generation))["acked"]
        // After the recycle the session runs at gen + 1. So the old generation, or the next epoch
        // with gen + 1, is refused, and the last engine-ready record stays unacked. Only the
        // current epoch with gen + 1 is accepted.
        assertEquals(false, ack(reply["epoch"], gen))
        assertEquals(false, ack((reply["epoch"] as Long) + 1, gen + 1))
        assertEquals(false, (lastStatus()!!["last_engine_ready"] as Map<*, *>)["acked"])
        assertEquals(true, ack(reply["epoch"], gen + 1))
        assertEquals(true, (lastStatus()!!["last_engine_ready"] as Map<*, *>)["acked"])
        // Omitting generation is an argument error rather than STALE.
        assertEquals("INVALID_ARGUMENT", code("engine_ready.ack", mapOf("epoch" to reply["epoch"])))
    }
}
