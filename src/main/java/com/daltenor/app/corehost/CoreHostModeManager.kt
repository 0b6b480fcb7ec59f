package com.daltenor.app.corehost

import android.content.Context

import com.daltenor.app.NativeDebugLogBridge
import com.daltenor.app.NativeSignalWatchdog
import com.daltenor.app.ProcessRole

import java.io.File
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Picks the core host implementation once per process from the packaged build
 * mode and installs the matching factory into [CoreHostHub]: [RemoteCoreHost]
 * in split mode, [LocalCoreHost] otherwise.
 *
 * Also serves as the [RemoteCoreHost.Policy], which only logs.
 */
object CoreHostModeManager : RemoteCoreHost.Policy {

    private const val TAG = "CoreHostMode"
    private const val STORE_FILE = "core_host_mode.json"

    private lateinit var appContext: Context
    private lateinit var store: CoreHostModeStore
    @Volatile
    private var initialized = false

    /** The mode this process runs in; [CoreHostMode.SINGLE] until [initialize]. */
    @Volatile
    var effective: CoreHostMode = CoreHostMode.SINGLE
        private set

    /** The packaged core-host mode; throws if it is not a known wire value. */
    val buildDefault: CoreHostMode
        get() = CoreHostMode.fromWire("single")
            ?: throw IllegalStateException("Invalid packaged core-host mode: single")

    /**
     * Single daemon thread for host-exit telemetry. Bind results are logged
     * inline instead.
     */
    private val background = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "corehost-telemetry").apply { isDaemon = true }
    }

    /**
     * One-time setup. Returns the effective mode, which equals [buildDefault];
     * later calls return it unchanged.
     */
    @Synchronized
    fun initialize(context: Context): CoreHostMode {
        // Repeat calls ignore the new context.
        if (initialized) return effective
        appContext = context.applicationContext
        store = CoreHostModeStore(File(appContext.filesDir, STORE_FILE)).load()
        val mode = buildDefault
        effective = mode

        // The factory captures the local mode, so every host it builds follows the mode fixed
        // here.
        CoreHostHub.installFactory { ctx ->
            if (mode == CoreHostMode.SPLIT) RemoteCoreHost(ctx, this) else LocalCoreHost(ctx)
        }

        // Set last: this volatile write publishes appContext, store and the factory to the
        // unlocked readers that check initialized first, such as describe and uiYieldEnabled.
        initialized = true
        NativeDebugLogBridge.i(TAG, "Core host build mode=${mode.wire} abi=2")
        return mode
    }

    /** The current mode for diagnostics, or null before [initialize]. */
    fun describe(): JSONObject? {
        if (!initialized) return null
        return JSONObject()
            .put("effective", effective.wire)
            .put("desired", effective.wire)
            .put("reason", "build_default")
            .put("build_default", buildDefault.wire)
            .put("ui_core_jni_abi", 2)
            .put("ui_yield_enabled", uiYieldEnabled())
    }

    // ---- RemoteCoreHost.Policy: logging only.

    override fun onBindResult(bound: Boolean) {
        if (!bound) NativeDebugLogBridge.w(TAG, "Core host bind failed")
    }

    override fun onHello(abi: Int) {
        NativeDebugLogBridge.i(TAG, "Core host reported JNI ABI=$abi")
    }

    override fun onHostDied(pid: Int, epoch: Long, sessionActive: Boolean) {
        // Before initialize, appContext is still unset and reading it would throw, so host events
        // are dropped.
        if (!initialized) return
        background.execute {
            // Give the OS time to record the exit before looking it up.
            Thread.sleep(1500)
            val vpnProcess = ProcessRole.vpnProcessName(appContext.packageName)
            // The exit record may be null; each missing field is then logged as -1.
            val exit = NativeSignalWatchdog.findExitByPid(appContext, pid, vpnProcess)
            NativeDebugLogBridge.w(
                TAG,
                "Core host exit: pid=$pid epoch=$epoch " +
                    "reason=${exit?.reasonCode ?: -1} importance=${exit?.importance ?: -1} " +
                    "session_active=$sessionActive pss_kb=${exit?.pssKb ?: -1L}",
            )
        }
    }

    /** The host was lost while the UI was in the background; checks the VPN sentinel after a delay. */
    override fun onHostLostWhileBackground() {
        if (!initialized) return
        background.execute {
            // This task shares the single telemetry thread, so it starts only after any queued
            // host-exit lookups and their sleeps have finished.
            Thread.sleep(2000)
            NativeSignalWatchdog.checkVpnSentinelFromUi(appContext) {
                RemoteCoreHost.isVpnProcessAlive(appContext)
            }
        }
    }

    /**
     * Flips the opt-in UI yield and persists it.
     */
    @Synchronized
    fun setUiYieldEnabled(enabled: Boolean) {
        if (!initialized) return
        // The in-memory flag changes even when saving fails, so it holds for the rest of this
        // process.
        store.uiYieldEnabled = enabled
        store.save()
    }

    /** False until initialized and always false outside split mode. */
    fun uiYieldEnabled(): Boolean {
        if (!initialized || effective != CoreHostMode.SPLIT) return false
        return store.uiYieldEnabled
    }
}
