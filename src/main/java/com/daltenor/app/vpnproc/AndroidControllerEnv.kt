/*
 * Adapts the controller's environment seams to Android: clocks and timers, session snapshot
 * persistence, a last-stop file under filesDir, sentinel sampling, security posture, lane rule
 * directories, notifications, service stop intents and logging. Timers are posted on the handler,
 * but each fired task runs on the lifecycle executor, so timer work and other lifecycle work share
 * that executor. Security posture is cached in two volatile fields with a ten-second lifetime. The
 * lane reload staging area is cleared before each new file is written.
 */
package com.daltenor.app.vpnproc

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.NativeSignalWatchdog
import com.daltenor.app.RelayVpnService
import com.daltenor.app.SessionSnapshotStore
import com.daltenor.app.VpnNotifications
import com.daltenor.app.corehost.KeyInstallPolicy
import java.io.File
import java.util.concurrent.ExecutorService
import org.json.JSONObject

/**
 * Android-backed [ControllerEnv]. Each seam delegates to the app's snapshot store,
 * notification helpers, VPN service and native log bridge.
 */
class AndroidControllerEnv(
    private val context: Context,
    private val lifecycle: ExecutorService,
    private val timers: Handler,
    // The data-plane service class the stop intent targets.
    private val dataPlaneServiceClass: Class<out RelayVpnService>,
) : ControllerEnv {

    /**
     * Zero means no posture has been fetched yet; otherwise this holds the elapsedRealtime reading
     * taken at the last fetch.
     */
    @Volatile private var postureAtMs = 0L
    @Volatile private var posture = JSONObject()

    override fun wallMs(): Long = System.currentTimeMillis()

    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()

    override fun schedule(delayMs: Long, task: Runnable): Cancellable {
        val runnable = Runnable {
            // Timer callbacks run the task on the lifecycle executor, not on the handler thread.
            lifecycle.execute(task)
        }
        timers.postDelayed(runnable, delayMs)
        // Cancelling only removes a delay that has not yet fired. Once the handler has run the
        // wrapper, the task is already queued on the executor and this cannot stop it.
        return Cancellable { timers.removeCallbacks(runnable) }
    }

    override fun sleepMs(ms: Long) {
        // Blocks the calling thread for the full duration.
        Thread.sleep(ms)
    }

    override fun loadSnapshot(): SessionSnapshot? = SessionSnapshotStore.load(context)

    override fun saveSnapshot(snapshot: SessionSnapshot): Boolean =
        SessionSnapshotStore.save(context, snapshot)

    override fun clearSnapshot(): SnapshotMutationResult = SessionSnapshotStore.clear(context)

    override fun snapshotPresent(): Boolean = SessionSnapshotStore.exists(context)

    override fun markSnapshotUserStopped(userStopped: Boolean): SnapshotMutationResult =
        SessionSnapshotStore.markUserStopped(context, userStopped)

    override fun persistLastStop(reason: String, epoch: Long): Boolean =
        LastStopFile.write(File(context.filesDir, LastStopFile.NAME), reason, epoch)

    override fun clearRestoreBlock(): Boolean =
        LastStopFile.clear(File(context.filesDir, LastStopFile.NAME))

    override fun restoreBlocked(): Boolean =
        LastStopFile.isRestoreBlocked(File(context.filesDir, LastStopFile.NAME))

    override fun startSentinelSampling(epoch: Long) {
        RelayVpnService.startSentinelSampling(context, epoch)
    }

    override fun stopSentinelSampling(epoch: Long) {
        RelayVpnService.stopSentinelSampling(epoch)
    }

    override fun sentinelCoreStarting() = NativeSignalWatchdog.markCoreStarting(context)

    override fun sentinelCoreStopped() = NativeSignalWatchdog.markCoreStopped()

    // Cached for 10 s; callers get a copy so the cached object is never mutated.
    override fun securityPosture(): JSONObject {
        val now = SystemClock.elapsedRealtime()
        // For example, if the cache was filled at 5000 ms, a call at 15000 ms still uses it
        // because the difference is not greater than 10000. A call at 15001 ms fetches again.
        if (postureAtMs == 0L || now - postureAtMs > 10_000L) {
            posture = CoreHostRuntime.securityPosture(context)
            postureAtMs = now
        }
        // Round-tripping through the JSON text returns an independent copy each time.
        return JSONObject(posture.toString())
    }

    /**
     * This skips the cache and queries the posture fresh on every call.
     */
    override fun keyInstallAllowed(): Boolean =
        KeyInstallPolicy.allowed(CoreHostRuntime.securityPosture(context))

    override fun laneRulesDir(): File = File(context.filesDir, LaneRuleSetFiles.DIRECTORY)

    override fun laneIpRulesDir(): File = File(context.filesDir, LaneIpSetFiles.DIRECTORY)

    override fun stageLaneReloadFile(bytes: ByteArray): File? {
        return try {
            // noBackupFilesDir keeps staged reload data out of Android backups.
            val dir = File(context.noBackupFilesDir, "lane-reload")
            check(dir.isDirectory || dir.mkdirs())
            // Every earlier staged file is deleted first, so after a successful call the directory
            // holds only the new file. A subdirectory, or a delete that fails, makes the whole
            // call return null.
            val existing = dir.listFiles() ?: error("lane reload directory unavailable")
            for (stale in existing) {
                check(stale.isFile && stale.delete())
            }
            val staged = File.createTempFile("reload-", ".json", dir)
            try {
                staged.outputStream().use {
                    it.write(bytes)
                    it.flush()
                }
                staged
            } catch (e: Exception) {
                staged.delete()
                throw e
            }
        } catch (e: Exception) {
            null
        }
    }

    override fun notifyOpenApp(reason: String) {
        // Channels are created before each post so the notification has a channel to post to even
        // on first use.
        VpnNotifications.createChannels(context)
        VpnNotifications.postDropped(context, "VPN needs the app to reconnect")
    }

    override fun notifyUnexpectedDisconnect() {
        VpnNotifications.createChannels(context)
        VpnNotifications.postDropped(context)
    }

    override fun requestServiceStop(epoch: Long, generation: Long?) {
        try {
            val intent = Intent(context, dataPlaneServiceClass).apply {
                action = RelayVpnService.ACTION_STOP
                putExtra(RelayVpnService.EXTRA_CORE_EPOCH, epoch)
                // The generation extra is added only when it is known, so the receiving service
                // can tell that it is absent rather than reading a default value.
                if (generation != null) putExtra(RelayVpnService.EXTRA_CORE_GENERATION, generation)
            }
            context.startService(intent)
        } catch (e: Exception) {
            NativeDebugLogBridge.w("JalviRix", "VPN service stop request failed: ${e.message}", e)
        }
    }

    override fun log(level: Char, message: String, throwable: Throwable?) {
        // 'E' and 'W' pass the throwable through. 'I' drops it, and any other character falls back
        // to debug without the throwable.
        NativeDebugLogBridge.let { bridge ->
            when (level) {
                'E' -> bridge.e(TAG, message, throwable)
                'I' -> bridge.i(TAG, message)
                'W' -> bridge.w(TAG, message, throwable)
                else -> bridge.d(TAG, message)
            }
        }
    }

    private companion object {
        const val TAG = "JalviRix"
    }
}
