/*
 * Tests the disconnect paths: a user stop from the channel, the Disconnect action on the
 * foreground notification, and the request flags and fences. These decide whether the core stops
 * and whether the saved snapshot is marked user-stopped, cleared, or left in place when marking
 * fails. Each test first reaches the connected state through the harness, then checks the core,
 * the service, the snapshot and the recorded stop reason.
 */
package com.daltenor.app

import android.content.Intent
import com.daltenor.app.vpnproc.LastStopFile
import com.jalvirix.app.RustCore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisconnectTest : StopRestoreBase() {
    @Test
    fun userStoppedDisconnectStopsCoreAndServiceAndKeepsTheSessionMarked() {
        val (reply, service) = connectAndEstablish()
        // user_stopped keeps the snapshot but marks it, so it still loads, with userStopped set.
        val reply2 = callMap("disconnect", mapOf("request_id" to "d1", "user_stopped" to true))
        assertEquals("OK", reply2["code"])
        assertEquals(true, reply2["stopped"])
        assertEquals("idle", state())
        assertFalse(RustCore.isRunning())
        assertTrue(SessionSnapshotStore.load(app)!!.userStopped)
        assertEquals("user", lastStopReason())
        assertEquals("user", (lastStatus()!!["last_stop"] as Map<*, *>)["reason"])
        // A stop naming another generation is not this service's.
        val stale = Intent(app, AppVpnService::class.java).setAction(RelayVpnService.ACTION_STOP)
            .putExtra(RelayVpnService.EXTRA_CORE_EPOCH, (reply["epoch"] as Number).toLong())
            .putExtra(RelayVpnService.EXTRA_CORE_GENERATION, (reply["generation"] as Number).toLong() + 5)
        // The service ignores a stop whose generation is not its own, so the VPN stays up until
        // the matching stop is delivered.
        service.withIntent(stale).startCommand(0, 5)
        assertTrue(RelayVpnService.isVpnRunning())
        deliverStop(service)
        assertFalse(RelayVpnService.isVpnRunning())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        flushIo()
        assertNull(droppedNotice())
    }

    @Test
    fun notificationDisconnectActionStopsTheSessionAsAUserStop() {
        val (_, service) = connectAndEstablish()
        // The foreground notification has exactly one action. Sending its pending intent starts
        // the service with ACTION_DISCONNECT, which the test feeds back through startCommand as
        // the OS would.
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single()
        assertEquals("Disconnect", action.title)
        action.actionIntent.send()
        val intent = shadowOf(app).nextStartedService
        assertEquals(RelayVpnService.ACTION_DISCONNECT, intent.action)
        service.withIntent(intent).startCommand(0, 3)
        idleUntil("stopped") { state() == "idle" }
        assertFalse(RustCore.isRunning())
        assertTrue(SessionSnapshotStore.load(app)!!.userStopped)
        assertEquals("notification", lastStopReason())
        deliverStop(service)
        assertFalse(RelayVpnService.isVpnRunning())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun disconnectReasonsAndFencesDecideWhatIsStoppedAndKept() {
        val (reply, _) = connectAndEstablish()
        val generation = (reply["generation"] as Number).toLong()
        // An epoch mismatch is reported as STALE. A generation mismatch instead replies with
        // stopped false and leaves the session connected and the core running.
        assertEquals("STALE", callMap("disconnect", mapOf("request_id" to "s1", "epoch" to 999L))["code"])
        val stale = callMap("disconnect", mapOf("request_id" to "s2", "generation" to generation + 1))
        assertEquals(false, stale["stopped"])
        assertEquals("connected", state())
        assertTrue(RustCore.isRunning())
        // account_boundary wins over user_stopped: the session is forgotten.
        callMap("disconnect", mapOf("request_id" to "d1", "account_boundary" to true, "user_stopped" to true))
        assertFalse(RustCore.isRunning())
        assertFalse(SessionSnapshotStore.exists(app))
        assertEquals("account_boundary", lastStopReason())
        // Neither flag: a plain clear, even with no session running.
        SessionSnapshotStore.save(app, snapshot())
        assertEquals(true, callMap("disconnect", mapOf("request_id" to "d2"))["stopped"])
        assertFalse(SessionSnapshotStore.exists(app))
        assertEquals("clear", lastStopReason())
        assertFalse(LastStopFile.isRestoreBlocked(lastStopFile))
    }

    @Test
    fun aStopThatCannotMarkTheSnapshotFailsAndBlocksRestore() {
        connectAndEstablish()
        // Corrupting the snapshot file makes marking it user-stopped fail. The core is still
        // stopped, the call reports INTERNAL, and the stop file blocks restore.
        File(app.filesDir, "vpn_session_snapshot.json").writeText("{broken")
        val reply = callMap("disconnect", mapOf("request_id" to "d1", "user_stopped" to true))
        assertEquals("INTERNAL", reply["code"])
        assertFalse(RustCore.isRunning())
        assertEquals("user_snapshot_failed", lastStopReason())
        assertTrue(LastStopFile.isRestoreBlocked(lastStopFile))
    }
}
