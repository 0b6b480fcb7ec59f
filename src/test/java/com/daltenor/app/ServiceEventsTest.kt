/*
 * Tests how the VPN service reacts to system events and what it exposes while running. The events
 * covered are a revoke, a revoke arriving before startup is done, the foreground and
 * dropped-connection notifications, socket protection, and traffic speed. Each test drives the
 * service through Robolectric controllers and reads results through RustCore, RelayVpnService
 * statics and the session snapshot store. The last test calls sampleSpeed directly to check how
 * byte counters become per-second rates.
 */
package com.daltenor.app

import android.app.Notification
import android.net.ConnectivityManager
import android.os.ParcelFileDescriptor
import com.jalvirix.app.RustCore
import com.daltenor.app.VpnProtectContract.FAILED
import com.daltenor.app.VpnProtectContract.NO_SERVICE
import com.daltenor.app.VpnProtectContract.PROTECTED
import java.net.Socket
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ServiceEventsTest : StopRestoreBase() {
    @Test
    fun revokeClearsTheSessionAndStopsTheCore() {
        val (_, service) = connectAndEstablish()
        // A revoke stops the core, deletes the snapshot so nothing is restored later, records the
        // stop reason and makes the service stop itself.
        service.get().onRevoke()
        idleUntil("revoked") { state() == "idle" }
        assertFalse(RustCore.isRunning())
        assertFalse(SessionSnapshotStore.exists(app))
        assertEquals("revoked", lastStopReason())
        assertFalse(RelayVpnService.isVpnRunning())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun aRevokeBeforeTheServiceIsReadyIsReplayedOnceItIs() {
        SessionSnapshotStore.save(app, snapshot())
        // The latch blocks the startup IO executor, so the service is created and revoked while
        // not yet ready. countDown in finally releases it even if creation throws.
        val gate = CountDownLatch(1)
        VpnProcessStartup.submitIo { gate.await() }
        val service = try {
            Robolectric.buildService(AppVpnService::class.java).create().also { it.get().onRevoke() }
        } finally {
            gate.countDown()
        }
        // Once the queued startup work runs, the earlier revoke is carried out and serviceReady
        // ends true.
        idleUntil("revoked") { lastStopReason() == "revoked" }
        assertFalse(SessionSnapshotStore.exists(app))
        assertEquals(true, getField(service.get(), RelayVpnService::class.java, "serviceReady"))
    }

    @Test
    fun foregroundNotificationWhileConnectedAndDroppedNoticeWhenTheTunnelDrops() {
        val (_, service) = connectAndEstablish()
        val shadow = shadowOf(service.get())
        val notification = shadow.lastForegroundNotification
        assertEquals(VpnNotifications.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        assertEquals(VpnNotifications.CHANNEL_ID, notification.channelId)
        // The notification is ongoing, offers a single Disconnect action and opens MainActivity
        // when tapped.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Disconnect", notification.actions.single().title)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        flushIo()
        assertNull(droppedNotice())
        // Destroying the service without a disconnect counts as an unexpected drop. The dropped
        // notice appears on its own channel and the foreground state ends.
        service.destroy()
        flushIo()
        val dropped = droppedNotice()!!
        assertEquals("VPN connection was unexpectedly disconnected", dropped.text())
        assertEquals(VpnNotifications.CHANNEL_ID_DROPPED, dropped.channelId)
        assertTrue(shadow.isForegroundStopped)
    }

    @Test
    fun socketProtectionFollowsTheServiceAndTheDeclaredSession() {
        val pipe = ParcelFileDescriptor.createPipe()
        Socket().use { socket ->
            assertEquals(NO_SERVICE, RustCore.protectSocket(pipe[0].fd))
            assertEquals(NO_SERVICE, RelayVpnService.protectJavaSocket(socket))
            assertTrue(VpnProtectContract.usable(NO_SERVICE))
            // The core runs for the new session before the OS has started the service.
            ShadowVpnService.setPrepareResult(null)
            callMap("connect", connectArgs())
            // Once connect has declared a session but the service has not started, NO_SERVICE is
            // no longer usable.
            assertEquals(NO_SERVICE, RelayVpnService.protectJavaSocket(socket))
            assertFalse(VpnProtectContract.usable(NO_SERVICE))
            // The service is started from the intent that the connect call queued.
            val service = startService(shadowOf(app).nextStartedService)
            idleUntil("connected") { state() == "connected" }
            assertEquals(PROTECTED, RelayVpnService.protectJavaSocket(socket))
            val network = ShadowNetwork.newInstance(100)
            val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            // With a network available, a native fd is protected and bound to it. After the
            // network is lost, the same call returns FAILED.
            callbacks.forEach { it.onAvailable(network) }
            assertEquals(PROTECTED, RustCore.protectSocket(pipe[0].fd))
            assertEquals(1, shadowOf(network).boundSocketCount())
            callbacks.forEach { it.onLost(network) }
            assertEquals(FAILED, RustCore.protectSocket(pipe[0].fd))
            assertFalse(VpnProtectContract.usable(FAILED))
            callMap("disconnect", mapOf("request_id" to "d1"))
            service.destroy()
            // After the disconnect and destroy, NO_SERVICE is usable again.
            assertEquals(NO_SERVICE, RelayVpnService.protectJavaSocket(socket))
            assertTrue(VpnProtectContract.usable(NO_SERVICE))
        }
        pipe.forEach { it.close() }
    }

    @Test
    fun trafficSpeedAndTheRunningFlagFollowTheTunnel() {
        val idleSpeed = mapOf("upload" to 0.0, "download" to 0.0)
        assertEquals(idleSpeed, callMap("query.traffic_speed").filterKeys { it in idleSpeed })
        val (_, service) = connectAndEstablish()
        assertTrue(RelayVpnService.isVpnRunning())
        val speed = callMap("query.traffic_speed")
        assertEquals("OK", speed["code"])
        assertTrue((speed["upload"] as Number).toDouble() >= 0 && (speed["download"] as Number).toDouble() >= 0)
        callMap("disconnect", mapOf("request_id" to "d1"))
        deliverStop(service)
        assertFalse(RelayVpnService.isVpnRunning())
        assertEquals(idleSpeed, callMap("query.traffic_speed").filterKeys { it in idleSpeed })
    }

    @Test
    fun sampleSpeedRatesTheDeltaSinceTheLastSample() {
        RelayVpnService.resetTrafficStats()
        // sampleSpeed takes upload bytes, download bytes and a time in ms. The first sample after
        // a reset only sets the baseline.
        assertEquals(0.0 to 0.0, RelayVpnService.sampleSpeed(1_000, 5_000, 10_000))
        // From the baseline, 300,000 upload bytes and 3,000 download bytes over 3,000 ms give
        // rates of 100,000 and 1,000 per second.
        assertEquals(100_000.0 to 1_000.0, RelayVpnService.sampleSpeed(301_000, 8_000, 13_000))
        // No time has passed, so both rates are 0.0. The next sample's download rate of 500 per
        // second shows that this sample's 9,000 became the new baseline.
        assertEquals(0.0 to 0.0, RelayVpnService.sampleSpeed(301_500, 9_000, 13_000))
        // An upload counter that went down, from 301,500 to 100, gives 0.0 rather than a negative
        // rate.
        assertEquals(0.0 to 500.0, RelayVpnService.sampleSpeed(100, 9_500, 14_000))
        RelayVpnService.resetTrafficStats()
        // After a reset, even large counters only set a new baseline.
        assertEquals(0.0 to 0.0, RelayVpnService.sampleSpeed(900_000, 900_000, 20_000))
    }
}
