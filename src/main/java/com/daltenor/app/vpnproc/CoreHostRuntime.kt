/*
 * Builds, once per process, the session controller and the dispatcher that serve core-host calls.
 * It joins them to the native core, the VPN service, the event hub and the debug log bridge. The
 * controller and the bundle session share one RustCorePort and one KillSwitchLatch. Lifecycle work
 * runs on a single daemon thread and queries run on a cached pool. securityPosture is separate and
 * reads debugger and tracer state fresh on each call.
 */
package com.daltenor.app.vpnproc

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.daltenor.app.AppVpnService
import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.NativeSignalWatchdog
import com.daltenor.app.RelayVpnService
import com.daltenor.app.VpnProtectContract
import com.daltenor.app.corehost.CoreHostHub
import com.daltenor.app.corehost.CoreHostModeManager
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import org.json.JSONObject

/**
 * The in-process core host: the session controller and the dispatcher that serves it, built once
 * per process on first use and joined to the native core, the VPN service and the app's logs.
 */
class CoreHostRuntime private constructor(
    val controller: VpnSessionController,
    val dispatcher: CoreHostDispatcher,
) {
    companion object {
        @Volatile
        private var instance: CoreHostRuntime? = null

        fun obtain(context: Context): CoreHostRuntime =
            instance ?: synchronized(this) {
                // Only the application context is passed on, so the long-lived runtime keeps no
                // shorter-lived context.
                instance ?: build(context.applicationContext).also { instance = it }
            }

        /** Whether a debugger or a tracer is on this process, read afresh on each call. */
        fun securityPosture(context: Context): JSONObject {
            // TracerPid is nonzero while another process traces this one; a missing line, an
            // unparsable value or a read error all count as 0.
            val tracerPid = try {
                File("/proc/self/status").readText()
                    .lines()
                    .firstOrNull { it.startsWith("TracerPid:") }
                    ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
            } catch (_: Exception) {
                0
            }
            return JSONObject()
                .put("debugger_connected", Debug.isDebuggerConnected())
                .put("tracer_pid", tracerPid)
                .put("traced", tracerPid > 0)
                .put("debuggable", (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        private fun daemon(name: String) = ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } }

        private fun build(context: Context): CoreHostRuntime {
            val main = Handler(Looper.getMainLooper())
            // Shared by the controller and its environment, so lifecycle tasks run one at a time
            // in submission order.
            val lifecycle = Executors.newSingleThreadExecutor(daemon("corehost-lifecycle"))
            val core = RustCorePort(context)
            val env = AndroidControllerEnv(context, lifecycle, main, AppVpnService::class.java)
            // Backed by a file under filesDir; the same instance goes to both the bundle session
            // and the controller.
            val latch = KillSwitchLatch(File(context.filesDir, "kill_switch.latch"))
            val controller = VpnSessionController(
                core = core,
                env = env,
                epoch = HostEpoch(System.currentTimeMillis(), Process.myPid(), SystemClock.elapsedRealtime()),
                lifecycle = lifecycle,
                events = HostEventSink { CoreHostHub.publish(it) },
                bundle = BundleSession(core, latch),
                latch = latch,
                mode = CoreHostModeManager.effective.wire,
            )
            val probes = ProbeScheduler(
                general = Executors.newFixedThreadPool(ProbeScheduler.GENERAL_LANE_SIZE, daemon("probe-general")),
                liveness = Executors.newSingleThreadExecutor(daemon("probe-liveness")),
                clock = SystemClock::elapsedRealtime,
            )
            val platform = object : CoreHostDispatcher.Platform {
                override fun debugBuild(): Boolean =
                    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

                override fun triggerJavaCrash() {
                    // Posted to the main looper so the exception is thrown on the main thread, not
                    // the caller's.
                    main.post { throw RuntimeException("Debug-triggered Java crash") }
                }

                override fun debugTail(limit: Int): List<String> = NativeDebugLogBridge.tail(limit)

                override fun debugClear() = NativeDebugLogBridge.clear()

                override fun debugSet(enabled: Boolean, expiresInMs: Long) =
                    NativeDebugLogBridge.setCapture(enabled, expiresInMs)

                override fun sentinelUpdate(update: JSONObject) {
                    NativeSignalWatchdog.applyDartUpdate(update)
                }

                override fun trafficSpeed(): Pair<Double, Double> = RelayVpnService.querySpeed()

                /** A TCP connect that must bypass the tunnel; -1 when it fails or cannot be protected. */
                override fun tcpConnectLatency(host: String, port: Int, timeoutMs: Int): Long = try {
                    Socket().use { socket ->
                        if (!VpnProtectContract.usable(RelayVpnService.protectJavaSocket(socket))) return -1L
                        val started = System.nanoTime()
                        socket.connect(InetSocketAddress(host, port), timeoutMs)
                        (System.nanoTime() - started) / 1_000_000
                    }
                } catch (_: Exception) {
                    -1L
                }
            }
            val queries = Executors.newCachedThreadPool(daemon("corehost-query"))
            return CoreHostRuntime(controller, CoreHostDispatcher(controller, core, queries, probes, platform))
        }
    }
}
