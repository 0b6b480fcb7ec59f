/*
 * Shared steps for tests that stop the VPN service and then check what the stop left behind: the
 * reason recorded in the last-stop file, the dropped notification, and the work on the startup I/O
 * queue. Tests call deliverStop to hand the stop intent to the service, then flushIo so queued I/O
 * work has run before they assert.
 */
package com.daltenor.app

import android.app.Notification
import android.app.NotificationManager
import com.daltenor.app.vpnproc.LastStopFile
import com.daltenor.app.vpnproc.SessionSnapshot
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Steps shared by the disconnect, headless-restore and service-event tests. */
abstract class StopRestoreBase : AppTest() {
    val lastStopFile get() = File(app.filesDir, LastStopFile.NAME)

    /**
     * Null only when LastStopFile.read yields nothing for the file.
     */
    fun lastStopReason(): String? = LastStopFile.read(lastStopFile)?.optString("reason")

    fun snapshot() = SessionSnapshot(config().toString(), null, "127.0.0.1", System.currentTimeMillis(), null)

    /** Delivers the controller's queued ACTION_STOP to [service], as the OS would. */
    fun deliverStop(service: ServiceController<AppVpnService>) {
        // Pops started-service intents until the first stop intent and discards any queued ahead
        // of it; if the queue runs dry first, first throws.
        val stop = generateSequence { shadowOf(app).nextStartedService }.first { it.action == RelayVpnService.ACTION_STOP }
        service.withIntent(stop).startCommand(0, 9)
        idle()
    }

    /** Waits until the work queued on the startup I/O thread (preflight, notices) and its follow-ups have run. */
    fun flushIo() = repeat(2) {
        val done = CountDownLatch(1)
        VpnProcessStartup.submitIo { done.countDown() }
        // Keeps the main looper draining while it waits, so I/O work that posts back to the main
        // thread can finish; the second round picks up work queued by the first.
        while (!done.await(5, TimeUnit.MILLISECONDS)) idle()
        idle()
    }

    fun droppedNotice(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(VpnNotifications.NOTIFICATION_ID_DROPPED)

    fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
