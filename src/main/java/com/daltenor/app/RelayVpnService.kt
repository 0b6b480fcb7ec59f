/*
 * Runs the Android VPN service. Start commands are queued until onCreate attaches a session
 * controller, which is prepared asynchronously. Start, stop, disconnect and headless-restore
 * commands then pass through a generation guard that decides whether each one belongs to the
 * generation this service owns. An accepted start builds the TUN interface (addresses, routes,
 * DNS, self-exclusion), detaches its fd, hands it to the Rust core, and holds a partial wake lock
 * while the native loop runs; stopVpn undoes all of this and reports to the controller. Data-plane
 * changes run on the main looper, so entry points called from other threads post there. Companion
 * state lets native code protect sockets through the live instance and the current underlying
 * network, computes speed from counter deltas, and runs a native-memory sampler for each
 * generation.
 */
package com.daltenor.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock

import com.jalvirix.app.RustCore
import com.daltenor.app.vpnproc.DataPlaneHost
import com.daltenor.app.vpnproc.VpnProcessIdleExit
import com.daltenor.app.vpnproc.VpnSessionController

import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * VpnService implementation: establishes the TUN interface via Android
 * VpnService, then hands the fd to the Rust core.
 */
open class RelayVpnService : VpnService(), DataPlaneHost {
    /**
     * Holds the TUN descriptor only between establish() and startNativeTun. After detachFd it is
     * set to null because the Rust core then owns the raw fd, so later close calls skip it.
     */
    private var mInterface: ParcelFileDescriptor? = null
    /**
     * Set as soon as establish() succeeds, before the native loop starts. startVpn does nothing
     * while it is true, so a replace must clear it through stopVpn first. A failed native start
     * leaves it true until abortVpnStartup's stopVpn clears it.
     */
    private var isRunning = false
    /**
     * Set only after tunStartWithFd returns 0. stopVpn calls RustCore.tunStop only while it is
     * true, so a tunnel that never started natively is never stopped natively.
     */
    @Volatile private var nativeTunActive = false

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Null until VpnProcessStartup.prepareService delivers a controller in onCreate. The
     * controller getter throws if read before then, which is why commands are queued until
     * serviceReady.
     */
    @Volatile private var controllerRef: VpnSessionController? = null
    private val controller: VpnSessionController
        get() = controllerRef ?: error("VPN service core host is not ready")
    /**
     * Records that startForeground succeeded, so ensureForegroundForDataPlane does not post the
     * notification again. stopForegroundSession clears it.
     */
    @Volatile private var foregroundSessionActive = false
    // Set for user-initiated stops; suppresses the unexpected-disconnect notification.
    private var stoppedByUser = false
    /**
     * Set first thing in onDestroy. Asynchronous callbacks (prepareService, preflight,
     * restoreHeadless, urgent foreground) check it and do nothing once the service is gone.
     */
    @Volatile private var serviceDestroyed = false
    /**
     * Read and written only under startupLock together with startupCommands. onStartCommand checks
     * it and enqueues under the lock, and onCreate sets it and drains the queue under the same
     * lock, so no command can be enqueued after the drain and be lost.
     */
    @Volatile private var serviceReady = false
    private val startupLock = Any()
    /**
     * First-in first-out, so queued commands replay in the order they arrived, including stops and
     * null intents.
     */
    private val startupCommands = ArrayDeque<PendingStart>()

    /** Source of the most recent start command. */
    @Volatile private var lastStartSource: VpnServiceStartSource = VpnServiceStartSource.OTHER

    /** Start command received before the service was ready. */
    data class PendingStart(
        val intent: Intent?,
        val flags: Int,
        val startId: Int,
        val source: VpnServiceStartSource,
    )

    /** Decides whether start/stop commands belong to the generation this service owns. */
    private val generationGuard = VpnServiceGenerationGuard()

    /** Main-looper handler that serialises data-plane work with the service lifecycle. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Failure stage from the most recent [startNativeTun] call. Reset at the top of every call. */
    private var nativeTunFailure: String = "other"

    companion object {
        private const val TAG = "JalviRix"
        private const val VPN_ADDRESS = "10.0.0.2"
        private const val VPN_ADDRESS_V6 = "fd00:1:fd00:1::2"
        private const val VPN_MTU = 1450
        // Upper bound for waiting on the main thread to release the data plane.
        private const val DATA_PLANE_RELEASE_TIMEOUT_MS = 5_000L
        const val EXTRA_CORE_EPOCH = "core_epoch"
        const val EXTRA_CORE_GENERATION = "core_generation"
        const val EXTRA_USER_STOPPED = "user_stopped"
        const val ACTION_START = "com.daltenor.app.VPN_START"
        const val ACTION_STOP = "com.daltenor.app.VPN_STOP"
        const val ACTION_DISCONNECT = "com.daltenor.app.VPN_DISCONNECT"

        /**
         * isVpnRunning is process-wide and gates querySpeed. vpnServiceInstance is published in
         * onCreate and cleared in onDestroy; while it is null, the protect functions return
         * NO_SERVICE.
         */
        @Volatile private var isVpnRunning = false
        @Volatile private var vpnServiceInstance: RelayVpnService? = null

        /**
         * Underlying network reported by the default network callback. Read by
         * [protectSocketResult] as the `bindSocket` target.
         */
        @Volatile
        internal var underlyingNetwork: Network? = null

        // Speed tracking globals
        @Volatile private var lastTxBytes: Long = 0
        @Volatile private var lastRxBytes: Long = 0
        /**
         * A lastStatsTime of 0 means there is no baseline yet, so the next sampleSpeed call only
         * records counters.
         */
        @Volatile private var lastStatsTime: Long = 0

        /**
         * A single daemon thread, so samples never overlap and the thread does not keep the
         * process alive on its own.
         */
        private val sentinelScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "sentinel-sampler").apply { isDaemon = true }
        }
        private var sentinelSamplingTask: ScheduledFuture<*>? = null
        /**
         * Generation 0 means no sampler is running. Both fields are read and written only inside
         * the companion's synchronized start and stop functions.
         */
        private var sentinelSamplingGeneration: Long = 0L

        /**
         * Logs only when the app is debuggable or native debug capture is on. With no live
         * instance the flags default to 0, so only capture can enable output.
         */
        internal fun logDebug(message: String) {
            val flags = vpnServiceInstance?.applicationInfo?.flags ?: 0
            if ((flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 || NativeDebugLogBridge.isCaptureEnabled()) {
                NativeDebugLogBridge.d(TAG, message)
            }
        }

        /** True while the VPN tunnel is active. */
        fun isVpnRunning(): Boolean = isVpnRunning

        fun setVpnRunning(running: Boolean) {
            isVpnRunning = running
        }

        /**
         * Protect a socket from VPN routing (bypass VPN tunnel).
         * Returns 1 when protected, 0 when protect failed, 2 when no service instance exists.
         */
        @JvmStatic
        @Synchronized
        fun protectJavaSocket(socket: Socket): Int {
            // Synchronized on the companion together with protectSocketResult, so protect calls
            // from native threads run one at a time. Any exception from protect counts as FAILED.
            val service = vpnServiceInstance ?: return VpnProtectContract.NO_SERVICE
            return try {
                if (service.protect(socket)) VpnProtectContract.PROTECTED else VpnProtectContract.FAILED
            } catch (e: Exception) {
                NativeDebugLogBridge.w(TAG, "protect(Socket) failed: ${e.message}", e)
                VpnProtectContract.FAILED
            }
        }

        /**
         * Protect a socket fd from VPN routing and, on API 23+, bind it to the
         * current underlying network. Returns true when either call succeeded.
         */
        @JvmStatic
        fun protectSocket(socketFd: Int): Boolean {
            // Folds the three-state result into a boolean: NO_SERVICE and FAILED both become
            // false.
            return protectSocketResult(socketFd) == VpnProtectContract.PROTECTED
        }

        /**
         * Like [protectSocket] but returns a three-state result:
         * 1 when protected or bound, 0 when both failed, 2 when no service instance exists.
         */
        @JvmStatic
        @Synchronized
        fun protectSocketResult(socketFd: Int): Int {
            val service = vpnServiceInstance ?: run {
                NativeDebugLogBridge.d(TAG, "protectSocket($socketFd): no VPN service instance, not protected")
                return VpnProtectContract.NO_SERVICE
            }
            return try {
                // Reads the volatile once, so the log, the API check and bindSocket all use the
                // same network even if the callback replaces it meanwhile.
                val network = underlyingNetwork
                logDebug("protectSocket($socketFd) underlyingNetwork=$network")

                val protectOk = service.protect(socketFd)
                logDebug("protectSocket($socketFd) protect()=$protectOk")
                var bindFailure: Exception? = null

                // On API 23+ also bind the socket to the concrete underlying network.
                var bindOk = false
                // Binding is attempted only when a network is known. With none, the result depends
                // on protect alone.
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // adoptFd wraps the raw fd so bindSocket can take a FileDescriptor.
                        // detachFd in finally hands ownership back without closing it, so the
                        // caller's socket stays open whether or not the bind succeeds.
                        val parcel = ParcelFileDescriptor.adoptFd(socketFd)
                        try {
                            network.bindSocket(parcel.fileDescriptor)
                            bindOk = true
                            logDebug("protectSocket($socketFd) bindSocket() succeeded")
                        } finally {
                            parcel.detachFd()
                        }
                    } catch (e: Exception) {
                        bindFailure = e
                    }
                }
                if (bindFailure != null) {
                    NativeDebugLogBridge.w(
                        TAG,
                        "protectSocket($socketFd) bindSocket() failed: ${bindFailure.message}",
                        bindFailure,
                    )
                }
                // Either step succeeding counts as protected. For example, protect() false but
                // bindSocket succeeded gives PROTECTED; both failing gives FAILED.
                if (bindOk || protectOk) VpnProtectContract.PROTECTED else VpnProtectContract.FAILED
            } catch (e: Exception) {
                NativeDebugLogBridge.e(TAG, "protectSocket($socketFd) error: ${e.message}", e)
                VpnProtectContract.FAILED
            }
        }

        /** Traffic speed in bytes/sec from delta since the last call. */
        @JvmStatic
        fun querySpeed(): Pair<Double, Double> {
            // Returns zero without touching the baseline while no tunnel is up. stopVpn also
            // resets the baseline when it clears the flag.
            if (!isVpnRunning) return Pair(0.0, 0.0)
            val (txBytes, rxBytes) = readTunStats() ?: return Pair(0.0, 0.0)
            return sampleSpeed(txBytes, rxBytes, SystemClock.elapsedRealtime())
        }

        /** Clears cached byte counters and timestamps. Does NOT clear [isVpnRunning]. */
        @JvmStatic
        fun resetTrafficStats() {
            lastTxBytes = 0
            lastRxBytes = 0
            lastStatsTime = 0
        }

        /**
         * Turns absolute counters into bytes per second against the stored baseline and then moves
         * the baseline forward. Example: the baseline is tx=5000 at 1000 ms; a call with tx=9000
         * at 3000 ms gives deltaTimeSec 2.0 and txDelta 4000, so 2000 bytes/s. The result is (tx,
         * rx). The function is not synchronized, so concurrent callers share the baseline fields.
         */
        internal fun sampleSpeed(
            txBytes: Long,
            rxBytes: Long,
            nowMs: Long,
        ): Pair<Double, Double> {
            if (lastStatsTime == 0L) {
                lastTxBytes = txBytes
                lastRxBytes = rxBytes
                lastStatsTime = nowMs
                return Pair(0.0, 0.0)
            }

            // Integer milliseconds divided by 1000.0 give fractional seconds; for example, 500 ms
            // becomes 0.5.
            val deltaTimeSec = (nowMs - lastStatsTime) / 1000.0
            if (deltaTimeSec <= 0) {
                // No elapsed time: take this read as the new baseline.
                lastTxBytes = txBytes
                lastRxBytes = rxBytes
                lastStatsTime = nowMs
                return Pair(0.0, 0.0)
            }

            // A counter that went backwards rates as zero.
            val txDelta = (txBytes - lastTxBytes).coerceAtLeast(0L)
            val rxDelta = (rxBytes - lastRxBytes).coerceAtLeast(0L)

            lastTxBytes = txBytes
            lastRxBytes = rxBytes
            lastStatsTime = nowMs

            return Pair(txDelta / deltaTimeSec, rxDelta / deltaTimeSec)
        }

        /**
         * Scans /proc/net/dev for the first interface whose name starts with "tun". After the
         * colon, field 0 is receive bytes and field 8 is transmit bytes. Example: "tun0: 1234 10 0
         * 0 0 0 0 0 5678 ..." returns (5678, 1234), transmit first. A number that does not parse
         * becomes 0. If no tun line has at least nine fields, or reading throws, the function
         * falls back to this UID's counters.
         */
        private fun readTunStats(): Pair<Long, Long>? {
            try {
                val file = File("/proc/net/dev")
                if (!file.exists()) return null
                for (line in file.readLines()) {
                    val trimmed = line.trim()
                    if (!trimmed.startsWith("tun")) continue
                    val colonIdx = trimmed.indexOf(':')
                    if (colonIdx < 0) continue
                    val fields = trimmed.substring(colonIdx + 1).trim()
                        .split(Regex("\\s+"))
                    if (fields.size >= 9) {
                        val rxBytes = fields[0].toLongOrNull() ?: 0
                        val txBytes = fields[8].toLongOrNull() ?: 0
                        return Pair(txBytes, rxBytes)
                    }
                }
            } catch (e: Exception) {
                NativeDebugLogBridge.w(TAG, "Failed to read /proc/net/dev: ${e.message}", e)
            }
            // Fallback: this app's UID traffic counters.
            val uid = android.os.Process.myUid()
            val tx = TrafficStats.getUidTxBytes(uid)
            val rx = TrafficStats.getUidRxBytes(uid)
            // Only tx is checked. When the platform reports it as UNSUPPORTED, the function
            // returns null and querySpeed reports zero.
            if (tx == TrafficStats.UNSUPPORTED.toLong()) return null
            return Pair(tx, rx)
        }

        /**
         * Start the periodic native-memory sampler for a runtime generation,
         * taking one sample immediately.
         */
        @Synchronized
        fun startSentinelSampling(context: Context, generation: Long) {
            // cancel(false) lets a sample already in progress finish; starting a new generation
            // replaces any earlier sampler.
            sentinelSamplingTask?.cancel(false)
            sentinelSamplingGeneration = generation
            val appContext = context.applicationContext
            // The token is taken once and reused by the immediate sample and by every periodic
            // sample of this generation.
            val samplingToken = NativeSignalWatchdog.currentSamplingToken()
            // Best-effort baseline sample; failures must not crash the service.
            try {
                NativeSignalWatchdog.refreshNativeMemory(appContext, samplingToken)
            } catch (e: Throwable) {
            }
            // Both the initial delay and the interval are INTERVAL_MS, because the baseline sample
            // was already taken above.
            sentinelSamplingTask =
                sentinelScheduler.scheduleWithFixedDelay(
                    {
                        try {
                            NativeSignalWatchdog.refreshNativeMemory(appContext, samplingToken)
                        } catch (e: Throwable) {
                            // An escaping exception would cancel the periodic task.
                        }
                    },
                    SentinelSampling.INTERVAL_MS,
                    SentinelSampling.INTERVAL_MS,
                    TimeUnit.MILLISECONDS,
                )
        }

        /**
         * Example: start(gen 5), then start(gen 6), then stop(5) returns without cancelling; only
         * stop(6) cancels the sampler and resets the generation to 0.
         */
        @Synchronized
        fun stopSentinelSampling(generation: Long) {
            // A stale generation must not cancel a newer generation's sampler.
            if (generation != sentinelSamplingGeneration) {
                return
            }
            sentinelSamplingTask?.cancel(false)
            sentinelSamplingTask = null
            sentinelSamplingGeneration = 0L
        }
    }

    /** Lazily resolved ConnectivityManager. */
    private val connectivity: ConnectivityManager by lazy {
        // Resolved on first use, which happens after the service context is attached.
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /** Request for the default underlying (non-VPN, unrestricted, internet) network. */
    private val defaultNetworkRequest: NetworkRequest by lazy {
        // NOT_VPN keeps the callback tracking a physical network rather than this tunnel.
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
    }

    /**
     * Each event updates both the platform's underlying-network list and the companion's
     * underlyingNetwork, which protectSocketResult binds to, and then calls the subclass hook.
     * Registration happens in configurePlatformFeatures and removal in stopVpn.
     */
    private val defaultNetworkCallback: ConnectivityManager.NetworkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                setUnderlyingNetworks(arrayOf(network))
                underlyingNetwork = network
                logDebug("Underlying network available: $network")
                onUnderlyingNetwork(network, connectivity.getNetworkCapabilities(network))
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                setUnderlyingNetworks(arrayOf(network))
                underlyingNetwork = network
                onUnderlyingNetwork(network, networkCapabilities)
            }

            override fun onLost(network: Network) {
                // Clears both, so protectSocketResult falls back to protect() alone until a
                // network reappears.
                setUnderlyingNetworks(null)
                underlyingNetwork = null
                logDebug("Underlying network lost")
                onUnderlyingNetwork(null, null)
            }
        }
    }

    /** Called on underlying network changes. Default: no-op; subclasses may override. */
    @Suppress("UNUSED_PARAMETER")
    open fun onUnderlyingNetwork(network: Network?, capabilities: NetworkCapabilities?) {}

    /**
     * Tears down a failed startup and reports the failure to the controller.
     */
    private fun abortVpnStartup(reason: String) {
        // A generation of 0 or below counts as none and is sent to the controller as null.
        val activeGeneration = generationGuard.ownedGeneration().takeIf { it > 0L }
        NativeDebugLogBridge.w(TAG, "VPN startup aborted ($reason), generation=$activeGeneration")
        // Treat as a user stop so stopVpn posts no unexpected-disconnect notification.
        stoppedByUser = true
        try {
            stopVpn()
        } catch (e: Throwable) {
            NativeDebugLogBridge.w(TAG, "VPN startup cleanup failed: ${e.message}", e)
        } finally {
            // In finally, so the flag is cleared and the controller hears about the failure even
            // if cleanup throws. With the default arguments, stopVpn has already called
            // onDataPlaneDown before this onTunFailed.
            isVpnRunning = false
            controller.onTunFailed(activeGeneration, reason)
        }
    }

    /**
     * Acquire a non-reference-counted PARTIAL wake lock so the user-space
     * packet pump keeps running in Doze. Released by [releaseWakeLock].
     */
    private fun acquireWakeLock() {
        // Returns early if a lock is already held. Because the lock is not reference-counted, one
        // release frees it however many times acquire ran.
        if (wakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JalviRix:vpn")
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock
            logDebug("WakeLock acquired (PARTIAL — keeps user-space packet pump alive in Doze)")
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "acquireWakeLock failed: ${e.message}", e)
        }
    }

    /**
     * Register the single TUN DNS server, which the native TUN DNS interceptor captures.
     */
    private fun configureDnsServers(builder: Builder) {
        try {
            // This is the only DNS server the tunnel advertises. A failure is logged and the
            // tunnel is still established.
            builder.addDnsServer("198.18.0.2")
            logDebug("Added VPN DNS server: 198.18.0.2 (captured by Rust native TUN DNS interceptor)")
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "Failed to add VPN DNS server 198.18.0.2: ${e.message}", e)
        }
    }

    /**
     * Sets the MTU, the IPv4 /30 address, the IPv4 routes chosen from the controller's server IP,
     * the IPv6 /126 address with a default route, the DNS server and the session name, in that
     * order.
     */
    private fun configureNetworkSettings(builder: Builder) {
        builder.setMtu(VPN_MTU)
        builder.addAddress(VPN_ADDRESS, 30)

        // Split routes excluding the server IP to avoid a TUN routing loop.
        // API 33+ uses excludeRoute; older levels fall back to 0/1+128/1.
        val serverIp = controller.serverIp
        // A missing or non-literal server address (for example a hostname, an IPv6 address or
        // "1.2.3") takes the single default route with no exclusion.
        if (serverIp != null && isValidIpv4(serverIp)) {
            logDebug("Configuring split routes to exclude server: $serverIp")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Cover the whole IPv4 space
                builder.addRoute("0.0.0.0", 0)
                // Exclude the server IP so its traffic bypasses the VPN tunnel (API 33+)
                try {
                    // The string has already passed isValidIpv4, so getByName parses a numeric
                    // literal rather than looking up a name. If the exclusion fails, the 0/0 route
                    // stays and the server is not excluded.
                    val serverAddr = InetAddress.getByName(serverIp)
                    builder.excludeRoute(IpPrefix(serverAddr, 32))
                    logDebug("Excluded server IP from VPN: $serverIp")
                } catch (e: Exception) {
                    NativeDebugLogBridge.w(TAG, "Failed to exclude route for $serverIp: ${e.message}", e)
                }
            } else {
                // The two /1 halves together cover the same space as 0/0, so nothing is excluded
                // at the route level on these API levels.
                builder.addRoute("0.0.0.0", 1)
                builder.addRoute("128.0.0.0", 1)
                logDebug("Using split routes 0/1+128/1 (API < 33), server bypass via protectSocket()")
            }
        } else {
            builder.addRoute("0.0.0.0", 0)
        }

        // IPv6 address and default route.
        builder.addAddress(VPN_ADDRESS_V6, 126)
        // All IPv6 traffic goes into the tunnel regardless of the server address.
        builder.addRoute("::", 0)

        configureDnsServers(builder)

        // Uses the app name from resources as the session label.
        builder.setSession(getString(R.string.app_name))
    }

    /**
     * Per-app configuration: this app is excluded from the tunnel.
     */
    private fun configurePerAppProxy(builder: Builder) {
        // Excluding the app's own package keeps its sockets outside the tunnel even before protect
        // is called. A failure is logged and establishment continues.
        val pkg = packageName
        try {
            builder.addDisallowedApplication(pkg)
            logDebug("Disallowed self package: $pkg")
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "Failed to configure per-app proxy: ${e.message}", e)
        }
    }

    private fun configurePlatformFeatures(builder: Builder) {
        // Track the default underlying network on API 28+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Registers the same lazily created callback each time configureVpnService runs;
                // stopVpn unregisters it. A failure is logged and the tunnel still comes up, with
                // underlyingNetwork left as it was.
                connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            } catch (e: Exception) {
                NativeDebugLogBridge.e(TAG, "Failed to request default network", e)
            }
        }

        // On API 29+, a TUN VpnService defaults to metered. Explicitly unmetered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
    }

    /**
     * Returns true only when establish() yields a descriptor. checkNotNull turns a null result
     * into an exception, which the catch maps to false. The previous interface is closed before
     * the new one is established.
     */
    private fun configureVpnService(): Boolean {
        val builder = Builder()
        configureNetworkSettings(builder)
        configurePerAppProxy(builder)
        // Close any prior interface.
        try {
            // Normally already null, because startNativeTun detached and cleared it. This closes a
            // leftover from a failed earlier attempt.
            mInterface?.close()
        } catch (_: Exception) {}
        configurePlatformFeatures(builder)
        // Establish the new interface.
        return try {
            mInterface = checkNotNull(builder.establish()) {
                "VpnService.Builder.establish() returned null"
            }
            isRunning = true
            logDebug("VPN interface established successfully")
            true
        } catch (e: Exception) {
            NativeDebugLogBridge.e(TAG, "Failed to establish VPN interface", e)
            false
        }
    }

    /** Hands the established TUN fd to the Rust core. Returns false on failure
     * so setupService can abort instead of reporting a half-up tunnel. */
    private fun startNativeTun(): Boolean {
        // Resetting keeps a failure stage from an earlier attempt out of this one's abort reason.
        nativeTunFailure = "other"
        val tun = mInterface
        if (tun == null) {
            NativeDebugLogBridge.e(TAG, "VPN interface not available")
            nativeTunFailure = "no_interface"
            return false
        }
        // Checked before detaching, so on refusal the fd stays owned by mInterface and stopVpn can
        // still close it.
        if (!RustCore.isRunning()) {
            NativeDebugLogBridge.e(TAG, "Rust core not running; refuse to start TUN (would pass fd to dead engine)")
            nativeTunFailure = "core_not_running"
            return false
        }
        // After detachFd the raw int is the only handle, and mInterface is cleared, so stopVpn's
        // close never touches the fd the core now owns.
        val fd = try {
            tun.detachFd()
        } catch (e: Exception) {
            NativeDebugLogBridge.e(TAG, "detachFd() failed", e)
            nativeTunFailure = "detach_failed"
            return false
        }
        mInterface = null
        var threw = false
        val rc = try {
            RustCore.tunStartWithFd(fd)
        } catch (e: Throwable) {
            NativeDebugLogBridge.e(TAG, "RustCore.tunStartWithFd threw", e)
            threw = true
            -1
        }
        if (rc != 0) {
            NativeDebugLogBridge.e(TAG, "nativeTunStartWithFd failed (rc=$rc); core lastError=${RustCore.lastError()}")
            // An exception yields "threw"; otherwise the stage comes from the return code through
            // VpnStartupFailureReason.rc. The -1 set in the catch guarantees this branch is taken
            // after a throw.
            nativeTunFailure = if (threw) "threw" else VpnStartupFailureReason.rc(rc)
            return false
        }
        nativeTunActive = true
        // The wake lock is taken only after the native loop has started, so failed starts never
        // hold it.
        acquireWakeLock()
        logDebug("Native TUN fd loop started (fd=$fd)")
        val stats = RustCore.protectStats()
        if (stats != null) {
            NativeDebugLogBridge.i(TAG, "protect contract stats at tunnel start: $stats")
        }
        return true
    }

    /**
     * Steps run in a fixed order: consent check, protect readiness, establish, native start. Each
     * failure aborts with its own reason string. On success it sets the running flag and resets
     * the speed baseline before reporting the owned generation, so speed queries after the
     * callback start fresh.
     */
    private fun setupService() {
        // A non-null Intent from prepare means consent has not been granted.
        if (VpnService.prepare(this) != null) {
            NativeDebugLogBridge.e(TAG, "VPN permission not granted")
            abortVpnStartup("permission-not-granted")
            return
        }
        markProtectReady("before_establish")
        if (!configureVpnService()) {
            NativeDebugLogBridge.e(TAG, "Failed to configure VPN service")
            abortVpnStartup("configure-vpn-failed")
            return
        }
        if (!startNativeTun()) {
            NativeDebugLogBridge.e(TAG, "Failed to start native TUN fd loop")
            abortVpnStartup(VpnStartupFailureReason.nativeTun(nativeTunFailure))
            return
        }
        isVpnRunning = true
        resetTrafficStats()
        controller.onTunEstablished(generationGuard.ownedGeneration())
    }

    private fun startVpn() {
        if (isRunning) {
            logDebug("VPN already running")
            return
        }
        // Reached only when no interface is up; every failure inside is reported through
        // abortVpnStartup.
        setupService()
    }

    /**
     * Returns false without throwing when consent is missing or startForeground throws, leaving
     * foregroundSessionActive false. API 34 and above pass the system-exempted service type
     * explicitly.
     */
    private fun startForegroundSession(): Boolean {
        if (!VpnProcessStartup.hasVpnConsent(this)) {
            NativeDebugLogBridge.w(TAG, "Cannot enter VPN foreground: consent is missing")
            return false
        }
        return try {
            val notification = VpnNotifications.foreground(this, disconnectPendingIntent())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(VpnNotifications.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
            } else {
                startForeground(VpnNotifications.NOTIFICATION_ID, notification)
            }
            foregroundSessionActive = true
            true
        } catch (e: Throwable) {
            NativeDebugLogBridge.e(TAG, "Cannot enter VPN foreground: ${e.message}", e)
            false
        }
    }

    private fun disconnectPendingIntent(): PendingIntent {
        // A fixed request code with FLAG_UPDATE_CURRENT means repeated calls reuse and refresh one
        // PendingIntent. The intent carries no EXTRA_USER_STOPPED, so the handler's default of
        // true applies and the stop reason is STOP_REASON_NOTIFICATION.
        return PendingIntent.getService(
            this,
            1,
            Intent(this, javaClass).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Consent is checked again even when the foreground is already active, so a revoked consent
     * refuses the rebuild.
     */
    private fun ensureForegroundForDataPlane(): Boolean {
        if (!VpnProcessStartup.hasVpnConsent(this)) return false
        return foregroundSessionActive || startForegroundSession()
    }

    /**
     * Classifies the source before anything else and stores it in lastStartSource. Before the
     * controller is ready, every command is queued; only a START also enters the foreground right
     * away. Queued commands return START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val source = VpnServiceStartSourceClassifier.classify(
            intent?.action,
            intent != null,
            ACTION_START,
            VpnService.SERVICE_INTERFACE,
        )
        lastStartSource = source
        NativeDebugLogBridge.i(TAG, "VPN service start source=${source.wire}")
        synchronized(startupLock) {
            if (!serviceReady) {
                // Queue until the controller exists; a START still enters the foreground promptly.
                if (intent?.action == ACTION_START) {
                    VpnProcessStartup.startForegroundUrgently(applicationContext) {
                        if (!serviceDestroyed) {
                            startForegroundSession()
                        }
                    }
                }
                startupCommands.addLast(PendingStart(intent, flags, startId, source))
                return START_STICKY
            }
        }
        // Once ready, the source is recorded and the command is dispatched directly; queued
        // commands record their source during onCreate's drain instead.
        controllerRef?.recordServiceStartSource(source.wire)
        return handleStartCommand(intent, flags, startId, source)
    }

    /**
     * Dispatches a start command once the controller is ready. Commands
     * without a known action restore the persisted session headlessly.
     */
    private fun handleStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
        startSource: VpnServiceStartSource,
    ): Int {
        return when (intent?.action) {
            // Marked as a user stop so the teardown posts no dropped notification. An extra of
            // true, or a missing extra, gives STOP_REASON_NOTIFICATION; false gives
            // STOP_REASON_CLEAR. If nothing is running the service stops now; otherwise it stays
            // sticky for the controller's teardown.
            ACTION_DISCONNECT -> {
                stoppedByUser = true
                val source =
                    if (intent.getBooleanExtra(EXTRA_USER_STOPPED, true)) VpnSessionController.STOP_REASON_NOTIFICATION
                    else VpnSessionController.STOP_REASON_CLEAR
                controller.disconnect("notification-${SystemClock.elapsedRealtime()}", null, null, source) {}
                if (!isRunning) {
                    stopSelfResult(startId)
                    START_NOT_STICKY
                } else {
                    START_STICKY
                }
            }
            ACTION_START -> {
                // Missing extras default to 0.
                val epoch = intent.getLongExtra(EXTRA_CORE_EPOCH, 0)
                val generation = intent.getLongExtra(EXTRA_CORE_GENERATION, 0)
                val serviceController = controller
                val activeGeneration = serviceController.currentGeneration()
                // Compares the requested epoch and generation with the controller's current epoch
                // id and generation. The outcome is REJECT, DUPLICATE, REPLACE_DATA_PLANE or
                // another value that proceeds to a normal start.
                val decision = generationGuard.acceptStart(
                    epoch,
                    generation,
                    serviceController.epoch.id,
                    activeGeneration,
                )
                try {
                    // The foreground is entered before the decision is applied, even for starts
                    // that are later rejected; those leave the foreground again when no tunnel is
                    // running.
                    if (!startForegroundSession()) {
                        abortVpnStartup("vpn-consent-missing")
                        stopSelfResult(startId)
                        return START_NOT_STICKY
                    }
                    if (decision == VpnServiceGenerationGuard.StartDecision.REJECT) {
                        NativeDebugLogBridge.d(
                            TAG,
                            "Ignoring stale VPN start: epoch=$epoch generation=$generation active=${serviceController.epoch.id}/$activeGeneration",
                        )
                        // Release a service that has no running data plane.
                        if (!isRunning) {
                            stopForegroundSession()
                            stopSelfResult(startId)
                        }
                        return START_NOT_STICKY
                    }
                    // A DUPLICATE while not running falls through to startVpn, so repeating a
                    // start for the owned generation retries a tunnel that is down.
                    if (decision == VpnServiceGenerationGuard.StartDecision.DUPLICATE && isRunning) {
                        NativeDebugLogBridge.d(TAG, "Ignoring idempotent VPN start for generation=$generation")
                        return START_STICKY
                    }
                    if (decision == VpnServiceGenerationGuard.StartDecision.REPLACE_DATA_PLANE) {
                        // Tears down the old tunnel without stopping the service or telling the
                        // controller; startVpn then rebuilds it because isRunning is now false.
                        stopVpn(stopService = false, notifyController = false)
                    }
                    logDebug("Starting VPN service")
                    startVpn()
                } catch (e: Throwable) {
                    // Tear down whatever was partially started.
                    NativeDebugLogBridge.e(TAG, "VPN service startup threw", e)
                    abortVpnStartup("service-start-exception")
                    return START_NOT_STICKY
                }
                START_STICKY
            }
            ACTION_STOP -> {
                val epoch = intent.getLongExtra(EXTRA_CORE_EPOCH, 0)
                val generation = intent.getLongExtra(EXTRA_CORE_GENERATION, 0)
                // A stale stop leaves a running tunnel alone. If nothing is running, the service
                // stops, because it has nothing to keep alive.
                if (!generationGuard.acceptStop(epoch, generation)) {
                    NativeDebugLogBridge.d(
                        TAG,
                        "Ignoring stale VPN stop: requested=$epoch/$generation service=${generationGuard.ownedEpoch()}/${generationGuard.ownedGeneration()}",
                    )
                    if (!isRunning) {
                        stopSelfResult(startId)
                        return START_NOT_STICKY
                    }
                    return START_STICKY
                }
                logDebug("Stopping VPN service")
                // An accepted stop counts as a user stop, so no dropped notification is posted;
                // stopVpn also leaves the foreground and calls stopSelf.
                stoppedByUser = true
                stopVpn()
                START_STICKY
            }
            else -> {
                // Covers null intents from a sticky restart, the platform's service-interface
                // intent and any other action.
                restoreSessionHeadless(startId, startSource)
            }
        }
    }

    /**
     * Restores the persisted session without an Activity: checks for a saved
     * session and VPN consent, enters the foreground, then asks the controller
     * to restore and starts the VPN for the restored generation.
     */
    private fun restoreSessionHeadless(startId: Int, startSource: VpnServiceStartSource): Int {
        // Returns START_STICKY at once; the outcome is decided later in the preflight callback.
        // The always-on flag is passed to the preflight.
        VpnProcessStartup.preflightHeadless(
            applicationContext,
            startSource == VpnServiceStartSource.ALWAYS_ON,
        ) preflight@{ preflight ->
            if (serviceDestroyed) return@preflight
            val snapshot = preflight.snapshot
            if (snapshot == null) {
                NativeDebugLogBridge.w(
                    TAG,
                    "Headless start with no persisted session; stopping cleanly",
                )
                // The "open the app" notice is posted only for always-on starts; other headless
                // starts stop silently.
                if (startSource == VpnServiceStartSource.ALWAYS_ON) {
                    VpnProcessStartup.submitIo {
                        VpnNotifications.postDropped(
                            applicationContext,
                            "Open the app to connect VPN",
                        )
                    }
                }
                stopSelfResult(startId)
                return@preflight
            }
            if (preflight.consentMissing) {
                NativeDebugLogBridge.w(
                    TAG,
                    "Headless start: VPN consent missing; user must open the app",
                )
                stopSelfResult(startId)
                return@preflight
            }
            // Entering the foreground can still fail after the preflight passed. The service then
            // posts the consent-missing notice and stops.
            if (!startForegroundSession()) {
                VpnProcessStartup.postConsentMissing(applicationContext)
                stopSelfResult(startId)
                return@preflight
            }
            NativeDebugLogBridge.i(
                TAG,
                "Headless start: restoring session saved ${System.currentTimeMillis() - snapshot.savedAtMs}ms ago",
            )
            val serviceController = controller
            serviceController.restoreHeadless(snapshot) { generation ->
                mainHandler.post {
                    if (serviceDestroyed) return@post
                    if (generation == null) {
                        NativeDebugLogBridge.e(
                            TAG,
                            "Headless start failed; stopping service",
                        )
                        // Treated as unexpected, so stopVpn posts the dropped notification if an
                        // interface was up.
                        stoppedByUser = false
                        stopVpn()
                    } else {
                        // The restored generation is passed as both the requested and the active
                        // value, so only the guard's own ownership state decides the outcome.
                        val decision = generationGuard.acceptStart(
                            serviceController.epoch.id,
                            generation,
                            serviceController.epoch.id,
                            generation,
                        )
                        if (decision == VpnServiceGenerationGuard.StartDecision.REJECT) {
                            NativeDebugLogBridge.e(TAG, "Headless start: generation $generation rejected")
                            serviceController.onTunFailed(generation, "headless-rejected")
                            stopVpn()
                            return@post
                        }
                        // A newer generation may have taken over while the restore ran; this
                        // callback then does nothing and leaves the start to that generation.
                        if (!serviceController.isGenerationCurrent(generation)) {
                            NativeDebugLogBridge.d(
                                TAG,
                                "Headless start superseded by a newer generation",
                            )
                            return@post
                        }
                        startVpn()
                        // setupService has already reported any failure through abortVpnStartup;
                        // this only logs it.
                        if (!isRunning) {
                            NativeDebugLogBridge.e(TAG, "Headless start: VPN establish failed")
                        }
                    }
                }
            }
        }
        return START_STICKY
    }

    /**
     * An unexpected shutdown leaves stoppedByUser false, so stopVpn posts the dropped notification
     * for a running tunnel. Example: unexpected=true and wasRunning=false means stopVpn posts
     * nothing and the branch below posts exactly one notification.
     */
    override fun shutdownService(unexpected: Boolean) {
        mainHandler.post {
            stoppedByUser = !unexpected
            val wasRunning = isRunning
            stopVpn()
            // stopVpn only notifies for a running data plane; cover the idle case here.
            if (unexpected && !wasRunning) {
                postUnexpectedDisconnectNotification()
            }
        }
    }

    /**
     * The flag is cleared before stopForeground(true) removes the notification.
     */
    private fun stopForegroundSession() {
        foregroundSessionActive = false
        stopForeground(true)
    }

    /**
     * Full stops use both defaults. Replace and detach paths pass false for both, so the service
     * and foreground stay up and the controller is not told.
     */
    private fun stopVpn(stopService: Boolean = true, notifyController: Boolean = true) {
        // Release the wake lock first, on every path; the helper is idempotent.
        releaseWakeLock()
        // Unregister the default-network callback (API 28+). It may already be
        // unregistered or never have been registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                connectivity.unregisterNetworkCallback(defaultNetworkCallback)
            } catch (e: Exception) {
                // Already unregistered or never registered: fine.
            }
        }
        // Close the TUN descriptor unconditionally.
        try { mInterface?.close() } catch (_: Throwable) {}
        // Captured before the finally block resets stoppedByUser, and before isRunning is cleared.
        val wasUserStopped = stoppedByUser
        val wasRunning = isRunning
        try {
                // Update state flags BEFORE stopping native tun so that
                // querySpeed() returns (0.0, 0.0) immediately.
                isRunning = false
                isVpnRunning = false
                resetTrafficStats()
                // The controller is told before RustCore.tunStop runs.
                if (notifyController) {
                    controller.onDataPlaneDown(generationGuard.ownedGeneration())
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    setUnderlyingNetworks(null)
                }

                if (nativeTunActive) {
                    try {
                        RustCore.tunStop()
                    } catch (e: Throwable) {
                        NativeDebugLogBridge.w(TAG, "RustCore.tunStop failed: ${e.message}", e)
                    }
                    nativeTunActive = false
                }
                // Cleared even when close() threw above, so no later path touches that descriptor
                // again.
                mInterface = null

                if (stopService) {
                    stopForegroundSession()
                    stopSelf()
                }
                // Notifies only when a running tunnel stops during a service shutdown that was not
                // user-initiated. Rebuilds pass stopService=false and never notify.
                if (wasRunning && !wasUserStopped && stopService) {
                    postUnexpectedDisconnectNotification()
                }
                logDebug("VPN stopped")
            } catch (e: Exception) {
                NativeDebugLogBridge.e(TAG, "Error stopping VPN", e)
            } finally {
                // Reset on every path, so the next stop counts as unexpected unless a caller sets
                // the flag again.
                stoppedByUser = false
            }
    }

    /**
     * Posts the "VPN dropped" notification off the main thread.
     */
    private fun postUnexpectedDisconnectNotification() {
        // The notification is posted on the IO executor, never on the calling thread.
        VpnProcessStartup.submitIo {
            VpnNotifications.postDropped(applicationContext)
        }
    }

    /**
     * Releases the held wake-lock, if any (see [acquireWakeLock]). Idempotent.
     */
    private fun releaseWakeLock() {
        val lock = wakeLock ?: return
        // Cleared before release, so a failing release leaves no stale reference and a second call
        // returns early.
        wakeLock = null
        try {
            if (lock.isHeld) {
                lock.release()
            }
            logDebug("WakeLock released")
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "releaseWakeLock failed: ${e.message}", e)
        }
    }

    /**
     * May be called from a non-main thread; then the stop is posted to the
     * main thread and this waits up to [DATA_PLANE_RELEASE_TIMEOUT_MS].
     */
    override fun detachDataPlane(): Boolean {
        // On the main thread the stop runs inline and the call reports success at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopVpn(stopService = false, notifyController = false)
            return true
        }
        val completed = CountDownLatch(1)
        mainHandler.post {
            try {
                stopVpn(stopService = false, notifyController = false)
            } finally {
                completed.countDown()
            }
        }
        // Returns false if the main thread does not reach the posted stop within the timeout; the
        // stop still runs whenever it gets there.
        return completed.await(DATA_PLANE_RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    override fun establishDataPlane(epoch: Long, generation: Long) {
        // Runs on the main thread, which owns stopVpn/startVpn.
        mainHandler.post {
            val serviceController = controller
            val activeGeneration = serviceController.currentGeneration()
            val decision = generationGuard.acceptStart(
                epoch,
                generation,
                serviceController.epoch.id,
                activeGeneration,
            )
            if (decision == VpnServiceGenerationGuard.StartDecision.REJECT) {
                NativeDebugLogBridge.w(TAG, "Internal restart for generation $generation rejected")
                serviceController.onTunFailed(generation, "internal-restart-rejected")
                return@post
            }
            if (decision == VpnServiceGenerationGuard.StartDecision.REPLACE_DATA_PLANE) {
                stopVpn(stopService = false, notifyController = false)
            }
            if (!ensureForegroundForDataPlane()) {
                NativeDebugLogBridge.w(TAG, "Network rebuild refused: VPN consent is missing")
                stoppedByUser = true
                VpnProcessStartup.postConsentMissing(applicationContext)
                stopVpn()
                serviceController.onTunFailed(generation, "vpn-consent-missing")
                return@post
            }
            startVpn()
        }
    }

    override fun onCreate() {
        super.onCreate()
        VpnProcessIdleExit.onVpnServiceStarted(this)
        // The instance is published and protect readiness set before preparation starts, so
        // protect calls made during preparation can find the service.
        vpnServiceInstance = this
        markProtectReady("onCreate")
        VpnProcessStartup.prepareService(this) { prepared ->
            if (serviceDestroyed) return@prepareService
            if (prepared == null) {
                NativeDebugLogBridge.e(TAG, "VPN service startup could not prepare its core host")
                stopSelf()
                return@prepareService
            }
            controllerRef = prepared
            prepared.attachDataPlane(this@RelayVpnService)
            // The queue is copied and cleared under the lock, and replayed outside it in arrival
            // order.
            val pending = synchronized(startupLock) {
                serviceReady = true
                ArrayList(startupCommands).also { startupCommands.clear() }
            }
            pending.forEach { start ->
                controllerRef?.recordServiceStartSource(start.source.wire)
                handleStartCommand(start.intent, start.flags, start.startId, start.source)
            }
            // Replay a revoke that arrived before the controller existed.
            if (pendingRevoke) {
                pendingRevoke = false
                handleVpnRevoked()
            }
        }
        logDebug("RelayVpnService onCreate (process=${ProcessRole.current(this).wire})")
    }

    override fun onDestroy() {
        serviceDestroyed = true
        super.onDestroy()
        // Captured before stopVpn runs, so the controller is told which generation the destroyed
        // service owned.
        val destroyGeneration = generationGuard.generationForDestroy()
        // The instance is cleared and protect readiness turned off before teardown, so native
        // protect calls during shutdown get NO_SERVICE.
        vpnServiceInstance = null
        try {
            RustCore.setProtectReady(false)
        } catch (t: Throwable) {
            NativeDebugLogBridge.w(TAG, "setProtectReady(false) failed: ${t.message}", t)
        }
        // stopVpn is called only when ready, because with notifyController true it reads the
        // controller, and that getter throws before preparation.
        if (serviceReady) {
            stopVpn()
        }
        // Leave the foreground even if no data plane was started.
        stopForegroundSession()
        // Safe-call on the nullable reference, so a service that never became ready skips the
        // controller calls.
        controllerRef?.detachDataPlaneHost(this)
        controllerRef?.onServiceDestroyed(destroyGeneration)
        VpnProcessIdleExit.onVpnServiceStopped(this)
        logDebug("RelayVpnService onDestroy")
    }

    override fun onRevoke() {
        // Work is always done on the main thread, in order with the other data-plane work.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { handleVpnRevoked() }
            return
        }
        handleVpnRevoked()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Does nothing before the controller is ready.
        controllerRef?.trimRuleSets(level)
    }

    private fun handleVpnRevoked() {
        if (!serviceReady) {
            // Defer until the controller is ready; replayed from onCreate.
            pendingRevoke = true
            return
        }
        // Captured before stopVpn. stoppedByUser is not set here, so revoking a running tunnel
        // posts the dropped notification.
        val foregroundGeneration = generationGuard.ownedGeneration().takeIf { it > 0L }
        stopVpn()
        controller.onRevoked(foregroundGeneration)
        NativeDebugLogBridge.w(TAG, "VPN permission revoked, core stop requested")
    }

    /** Revoke received before the controller was ready. */
    @Volatile
    private var pendingRevoke = false

    /**
     * Called from onCreate and again before establish. The late-protected count returned by the
     * core is logged, and failures are only logged.
     */
    private fun markProtectReady(whereFrom: String) {
        try {
            val late = RustCore.setProtectReady(true)
            NativeDebugLogBridge.i(TAG, "protect ready ($whereFrom), late-protected=$late")
        } catch (t: Throwable) {
            NativeDebugLogBridge.w(TAG, "setProtectReady(true) at $whereFrom failed: ${t.message}", t)
        }
    }

    private fun isValidIpv4(ip: String): Boolean {
        return try {
            val parts = ip.split(".")
            if (parts.size != 4) return false
            parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
        } catch (e: Exception) {
            false
        }
    }
}
