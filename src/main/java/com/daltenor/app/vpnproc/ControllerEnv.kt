/*
 * Gathers what VpnSessionController needs from the platform behind one interface. It provides wall
 * and elapsed clocks, cancellable scheduling, and persistence of the snapshot and the restore
 * block. It also covers sentinel hooks, lane rule files, notifications, service stop requests and
 * logging.
 */
package com.daltenor.app.vpnproc

import java.io.File
import org.json.JSONObject

/** The platform seams of [VpnSessionController]: clocks, timers, persistence, service and logs. */
interface ControllerEnv {
    fun wallMs(): Long
    fun elapsedMs(): Long
    /**
     * The returned Cancellable withdraws the task if it has not yet run.
     */
    fun schedule(delayMs: Long, task: Runnable): Cancellable
    fun sleepMs(ms: Long)
    fun loadSnapshot(): SessionSnapshot?
    fun saveSnapshot(snapshot: SessionSnapshot): Boolean
    fun clearSnapshot(): SnapshotMutationResult
    fun snapshotPresent(): Boolean
    fun markSnapshotUserStopped(userStopped: Boolean): SnapshotMutationResult
    fun persistLastStop(reason: String, epoch: Long): Boolean
    fun clearRestoreBlock(): Boolean
    fun restoreBlocked(): Boolean
    fun startSentinelSampling(epoch: Long)
    fun stopSentinelSampling(epoch: Long)
    fun sentinelCoreStarting()
    fun sentinelCoreStopped()
    fun securityPosture(): JSONObject
    fun keyInstallAllowed(): Boolean
    fun laneRulesDir(): File?
    fun laneIpRulesDir(): File?
    fun stageLaneReloadFile(bytes: ByteArray): File?
    fun notifyOpenApp(reason: String)
    fun notifyUnexpectedDisconnect()
    fun requestServiceStop(epoch: Long, generation: Long?)
    fun log(level: Char, message: String, throwable: Throwable? = null)
}
