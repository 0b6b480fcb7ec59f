/*
 * Robolectric tests of how the VPN service brings a session back without the UI after it stopped,
 * either by a sticky restart (null intent) or by an always-on start. Helpers simulate each start
 * path. They then either wait for a connected state whose engine_ready event names the headless
 * origin, or check that the service stopped itself with the core not running and the state idle.
 * The tests vary the saved snapshot, its user_stopped flag, the last-stop file and the VPN consent
 * result to show which combinations allow a restore.
 */
package com.daltenor.app

import android.app.Service
import android.content.Intent
import android.net.VpnService
import com.daltenor.app.vpnproc.LastStopFile
import com.jalvirix.app.RustCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HeadlessRestoreTest : StopRestoreBase() {
    /** The OS restarting the sticky service with a null intent. */
    private fun stickyRestart(): ServiceController<AppVpnService> {
        val service = Robolectric.buildService(AppVpnService::class.java).create()
        // A null intent with START_FLAG_RETRY mimics the OS restarting a sticky service. Waiting
        // on the private serviceReady field keeps later assertions from running before the service
        // has handled the start.
        service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1)
        idleUntil("service ready") { getField(service.get(), RelayVpnService::class.java, "serviceReady") == true }
        return service
    }

    /**
     * An intent carrying the VpnService interface action stands for an always-on start by the
     * system, as distinct from a sticky restart.
     */
    private fun alwaysOn() = startService(Intent(VpnService.SERVICE_INTERFACE))

    private fun assertRefused(service: ServiceController<AppVpnService>) {
        // Pending background IO is flushed first, so the stop decision has been carried out before
        // the assertions read it.
        flushIo()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(RustCore.isRunning())
        assertEquals("idle", state())
    }

    private fun awaitRestored(): Map<*, *> {
        idleUntil("restored") { state() == "connected" && lastStatus()!!["vpn_established"] == true }
        return events.last { it["type"] == "engine_ready" }["engine_ready"] as Map<*, *>
    }

    @Test
    fun stickyRestartRestoresTheSavedSession() {
        val (reply, first) = connectAndEstablish()
        first.destroy()
        idleUntil("stopped") { state() == "idle" }
        assertFalse(RustCore.isRunning())
        stickyRestart()
        val ready = awaitRestored()
        assertEquals("headless", ready["origin"])
        // The restored session must carry a newer generation than the one in the original connect
        // reply.
        assertTrue((ready["generation"] as Number).toLong() > (reply["generation"] as Number).toLong())
        assertTrue(RustCore.isRunning())
        assertTrue(RelayVpnService.isVpnRunning())
        assertEquals("sticky_restart", lastStatus()!!["service_start_source"])
    }

    @Test
    fun aUserStoppedSessionIsRestoredOnlyForAlwaysOn() {
        val (_, service) = connectAndEstablish()
        callMap("disconnect", mapOf("request_id" to "d1", "user_stopped" to true))
        deliverStop(service)
        // After a user-stopped disconnect, a sticky restart is refused. An always-on start still
        // restores the session and clears userStopped in the saved snapshot.
        assertRefused(stickyRestart())
        alwaysOn()
        assertEquals("headless", awaitRestored()["origin"])
        assertEquals("always_on", lastStatus()!!["service_start_source"])
        assertFalse(SessionSnapshotStore.load(app)!!.userStopped)
    }

    @Test
    fun withoutASessionConsentOrWithABlockedRestoreTheServiceStops() {
        // A null prepare result means VPN consent is already granted. With no saved snapshot, the
        // start is still refused and the user is told to open the app.
        ShadowVpnService.setPrepareResult(null)
        assertRefused(alwaysOn())
        assertEquals("Open the app to connect VPN", droppedNotice()!!.text())

        SessionSnapshotStore.save(app, snapshot())
        // Each last-stop variant below blocks the restore: a failed snapshot clear, an explicit
        // restore_blocked flag, and a file that is not valid JSON.
        LastStopFile.write(lastStopFile, "clear_snapshot_failed", 1L)
        assertRefused(alwaysOn())
        lastStopFile.writeText(JSONObject().put("reason", "clear").put("restore_blocked", true).toString())
        assertRefused(stickyRestart())
        lastStopFile.writeText("{broken")
        assertRefused(stickyRestart())

        LastStopFile.clear(lastStopFile)
        // A non-null prepare result means consent is missing, so the restore is refused even with
        // a clean last-stop file. A dropped notice is shown and the snapshot is kept.
        ShadowVpnService.setPrepareResult(Intent())
        assertRefused(stickyRestart())
        assertEquals("VPN connection was unexpectedly disconnected", droppedNotice()!!.text())
        assertTrue(SessionSnapshotStore.exists(app))
    }
}
