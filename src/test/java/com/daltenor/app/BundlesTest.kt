/*
 * Robolectric tests of bundle commands sent through the host channel: load, activate, identity and
 * key, the kill-switch latch and its release rules, replay into a restored engine, and the
 * key-install policy. The helpers prefix methods with bundle. and read the engine status JSON.
 * Headless restores are started by sending the service the system VPN action.
 */
package com.daltenor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.daltenor.app.corehost.KeyInstallPolicy
import com.daltenor.app.corehost.PayloadPipe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BundlesTest : AppTest() {
    /**
     * The identity's two fields are what the latch owner in
     * releaseLatchKeepsAHostLocalOrForeignLatch is built from.
     */
    private val identity = """{"airport_id":"air","auth_account_hash":"acct"}"""
    private val twoBundles = """[{"id":"a"},{"id":"b"}]""".toByteArray()

    private fun bundle(op: String, vararg args: Pair<String, Any?>) = callMap("bundle.$op", mapOf(*args))

    private fun engine(reply: Map<String, Any?>) = JSONObject(reply["status_json"] as String)

    /**
     * Reads the latch flag from the bundle section of the last status; it throws if no status has
     * been published.
     */
    private fun latched() = (lastStatus()!!["bundle"] as Map<*, *>)["kill_switch_engaged"]

    /**
     * Sends a user-stopped disconnect, then delivers the stop intent it queued to the service.
     */
    private fun stopByUser(service: ServiceController<AppVpnService>) {
        callMap("disconnect", mapOf("request_id" to "stop", "user_stopped" to true))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idle()
    }

    private fun alwaysOnStart() = startService(Intent("android.net.VpnService"))

    @Test
    fun bundlesLoadActivateAndReportThroughTheChannel() {
        connectAndEstablish()
        // load_many returns the number of bundles loaded, here 2.
        assertEquals(2, bundle("load_many", "payload" to twoBundles)["rc"])
        assertEquals(0, bundle("activate", "bundle_id" to "b")["rc"])
        assertEquals(0, bundle("set_client_identity", "identity_json" to identity)["rc"])
        assertEquals(0, bundle("set_session_key", "hex" to "00ff")["rc"])
        val status = bundle("status")["status_json"]
        val engine = JSONObject(status as String)
        assertEquals(listOf("b", true, true), listOf(engine["active"], engine["identity_set"], engine["session_key_set"]))
        // The status reply and the last bundle_status event carry the same JSON.
        assertEquals(status, events.last { it["type"] == "bundle_status" }["status_json"])
        assertEquals(true, JSONObject(bundle("capability")["capability_json"] as String)["kill_switch"])

        val unknown = bundle("activate", "bundle_id" to "zz")
        // A failed command returns -1 together with the core's last error.
        assertEquals(listOf(-1, "unknown bundle: zz"), listOf(unknown["rc"], unknown["last_error"]))
        // A missing bundle_id or payload yields the INVALID_ARGUMENT code.
        assertEquals("INVALID_ARGUMENT", bundle("activate")["code"])
        assertEquals("INVALID_ARGUMENT", bundle("load_many")["code"])
    }

    @Test
    fun killSwitchLatchRefusesHeadlessRestoreUntilCleared() {
        val (_, service) = connectAndEstablish()
        assertEquals(true, engine(bundle("set_kill_switch"))["kill_switch_engaged"])
        assertEquals(true, latched())
        stopByUser(service)

        // While the latch is engaged, a headless start is refused: a reconnect notice appears and
        // no engine starts.
        alwaysOnStart()
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil("refusal notice") {
            notices.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "VPN needs the app to reconnect" }
        }
        assertEquals("idle", state())
        assertTrue(events.none { it["type"] == "engine_ready" })

        // Clearing the kill switch releases the latch, and the next headless start reaches
        // connected.
        assertEquals(0, bundle("clear_kill_switch")["rc"])
        assertEquals(false, latched())
        alwaysOnStart()
        idleUntil("restored") { state() == "connected" }
    }

    @Test
    fun remoteKillSwitchClearsOnlyWithItsSwitchAndSequence() {
        bundle("load_many", "payload" to """[{"id":"m","kill_switch_policy":{"switch_id":"sw","sequence":7}}]""".toByteArray())
        assertEquals(true, engine(bundle("activate", "bundle_id" to "m"))["kill_switch_engaged"])
        assertEquals(true, latched())
        // A plain clear and a wrong sequence (6) are both refused, and the latch stays engaged.
        assertEquals(-1, bundle("clear_kill_switch")["rc"])
        assertEquals(-1, bundle("clear_remote_kill_switch", "switch_id" to "sw", "sequence" to 6)["rc"])
        assertEquals(true, latched())
        assertEquals(0, bundle("clear_remote_kill_switch", "switch_id" to "sw", "sequence" to 7)["rc"])
        assertEquals(false, latched())
        val none = bundle("clear_remote_kill_switch", "switch_id" to "sw", "sequence" to 7)
        // Once the switch is cleared, a repeat clear gets rc 1 with a message rather than -1.
        assertEquals(listOf(1, "no remote kill switch"), listOf(none["rc"], none["last_error"]))
    }

    @Test
    fun releaseLatchKeepsAHostLocalOrForeignLatch() {
        bundle("set_client_identity", "identity_json" to identity)
        bundle("set_kill_switch")
        // The owner is the SHA-256 hex of airport_id and auth_account_hash joined by a NUL.
        val owner = PayloadPipe.sha256Hex("air\u0000acct".toByteArray())
        fun release(scope: String, keep: String) =
            bundle("release_latch", "scope" to scope, "keep_owner" to keep).let { listOf(it["released"], it["kill_switch_latched"]) }
        // A REMOTE release keeps a latch set by the local kill switch, even for the same owner.
        assertEquals(listOf(false, true), release("remote", owner))
        // An ANY release still keeps the latch when keep_owner differs from the latch's owner.
        assertEquals(listOf(false, true), release("any", "another-owner"))
        assertEquals(listOf(true, false), release("any", owner))
    }

    @Test
    fun bundleStateIsReplayedIntoARestoredEngine() {
        val (_, service) = connectAndEstablish()
        bundle("set_client_identity", "identity_json" to identity)
        bundle("set_session_key", "hex" to "00ff")
        bundle("load_many", "payload" to twoBundles)
        bundle("activate", "bundle_id" to "b")
        val before = bundle("status")["status_json"]
        stopByUser(service)
        // After the user stop the engine holds no bundles, so a later matching status can only
        // come from replay.
        assertEquals(0, engine(bundle("status")).getJSONArray("bundles").length())

        alwaysOnStart()
        idleUntil("restored") { state() == "connected" }
        val ready = events.last { it["type"] == "engine_ready" }["engine_ready"] as Map<*, *>
        // Five steps: identity, key, the active bundle and two loaded bundles, with no kill switch
        // set.
        assertEquals(mapOf("origin" to "headless", "steps" to 5, "failed" to emptyList<Any>()), ready["replay"])
        assertEquals(before, bundle("status")["status_json"])
    }

    @Test
    fun sessionKeyIsRefusedWhileDebuggedOrTraced() {
        // Only debugger_connected and traced refuse a key install; debuggable and tracer_pid are
        // not read.
        assertTrue(KeyInstallPolicy.allowed(JSONObject().put("debuggable", true).put("tracer_pid", 0)))
        assertFalse(KeyInstallPolicy.allowed(JSONObject().put("debugger_connected", true)))
        assertFalse(KeyInstallPolicy.allowed(JSONObject().put("traced", true).put("tracer_pid", 42)))
    }
}
