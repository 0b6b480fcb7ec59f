/*
 * Gates per-process startup work so callers can defer actions until their process role is marked
 * ready, with queued actions then posted to the main looper. For the VPN role, one-time
 * notification-channel and crash-handler setup runs on a single serial I/O thread, after which the
 * role becomes ready; the UI role becomes ready only through markUiApplicationReady. Service
 * preparation, headless snapshot and consent preflight, and generic I/O share that serial thread
 * and hand results back on the main looper. Foreground starts use a separate pool. The started,
 * ready and waiters maps are read and written only under lock.
 */
package com.daltenor.app

import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.daltenor.app.vpnproc.CoreHostRuntime
import com.daltenor.app.vpnproc.LastStopFile
import com.daltenor.app.vpnproc.SessionSnapshot
import com.daltenor.app.vpnproc.VpnSessionController
import java.io.File
import java.util.EnumMap
import java.util.concurrent.Executors

object VpnProcessStartup {
  private val started = EnumMap<ProcessRole, Boolean>(ProcessRole::class.java)
  private val ready = EnumMap<ProcessRole, Boolean>(ProcessRole::class.java)
  private val waiters = EnumMap<ProcessRole, MutableList<() -> Unit>>(ProcessRole::class.java)
  private val lock = Any()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Serial executor: tasks run in submission order, so prepareService and preflight jobs queue
   * behind the startup setup.
   */
  private val io = Executors.newSingleThreadExecutor { r ->
    Thread(r, "vpn-startup-io").apply { isDaemon = true }
  }
  /**
   * Separate cached pool, so an urgent foreground start never waits behind queued I/O tasks.
   */
  private val urgent = Executors.newCachedThreadPool { r ->
    Thread(r, "vpn-foreground-start").apply { isDaemon = true }
  }

  fun startVpnApplication(context: Context) {
    val appContext = context.applicationContext
    // Only the first call per process claims the VPN role; every later call returns without
    // scheduling setup again.
    val first = synchronized(lock) {
      if (started[ProcessRole.VPN] == true) false else {
        started[ProcessRole.VPN] = true
        true
      }
    }
    if (!first) return
    io.execute {
      try {
        VpnNotifications.createChannels(appContext)
        NativeCrashHandler.install(appContext, ProcessRole.VPN, "split")
        NativeSignalWatchdog.checkPreviousCrash(appContext, ProcessRole.VPN)
      } catch (t: Throwable) {
        NativeDebugLogBridge.e("VpnProcessStartup", "VPN process startup check failed", t)
      } finally {
        // In finally so the role becomes ready even when setup throws, otherwise queued waiters
        // would never run.
        markReady(ProcessRole.VPN)
      }
    }
  }

  fun whenApplicationReady(context: Context, action: () -> Unit) {
    val role = ProcessRole.current(context)
    if (role == ProcessRole.VPN) startVpnApplication(context)
    // Checking ready and enqueuing under the same lock that markReady uses prevents an action from
    // being added after waiters were drained and then never run.
    val isReady = synchronized(lock) {
      if (ready[role] == true) true else {
        waiters.getOrPut(role) { ArrayList() }.add(action)
        false
      }
    }
    // Posted rather than called inline, so the action always runs later on the main looper, in
    // both the ready and the queued case.
    if (isReady) main.post(action)
  }

  fun prepareService(context: Context, done: (VpnSessionController?) -> Unit) {
    val appContext = context.applicationContext
    whenApplicationReady(appContext) {
      io.execute {
        val controller = try {
          VpnNotifications.createChannels(appContext)
          CoreHostRuntime.obtain(appContext).controller
        } catch (t: Throwable) {
          NativeDebugLogBridge.e("VpnProcessStartup", "VPN service startup failed", t)
          null
        }
        // done receives null when notification setup or runtime creation threw.
        main.post { done(controller) }
      }
    }
  }

  fun submitIo(task: () -> Unit) = io.execute {
    try {
      task()
    } catch (t: Throwable) {
      NativeDebugLogBridge.w("VpnProcessStartup", "Startup I/O failed", t)
    }
  }

  fun startForegroundUrgently(context: Context, start: () -> Unit) {
    val appContext = context.applicationContext
    urgent.execute {
      try {
        VpnNotifications.createChannels(appContext)
        start()
      } catch (t: Throwable) {
        NativeDebugLogBridge.e("VpnProcessStartup", "Urgent VPN foreground start failed", t)
      }
    }
  }

  fun hasVpnConsent(context: Context): Boolean {
    // Below API 34 the check is skipped and consent is reported as present.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    return try {
      // prepare returns null when the app already holds VPN consent, so a returned intent means
      // consent is missing.
      VpnService.prepare(context.applicationContext) == null
    } catch (t: Throwable) {
      NativeDebugLogBridge.w("VpnProcessStartup", "VPN consent check failed", t)
      false
    }
  }

  // A failed consent check counts as missing consent.
  private fun isVpnConsentMissing(context: Context): Boolean {
    val intent = try {
      VpnService.prepare(context.applicationContext)
    } catch (t: Throwable) {
      NativeDebugLogBridge.w("VpnProcessStartup", "Headless VPN consent check failed")
      return true
    }
    return intent != null
  }

  data class HeadlessPreflight(
    val snapshot: SessionSnapshot?,
    val consentMissing: Boolean
  )

  fun preflightHeadless(context: Context, allowUserStopped: Boolean, done: (HeadlessPreflight) -> Unit) {
    val appContext = context.applicationContext
    io.execute {
      // Snapshot becomes null when restore is blocked, loading fails, or the session was
      // user-stopped and allowUserStopped is false.
      val snapshot = when {
        LastStopFile.isRestoreBlocked(File(appContext.filesDir, LastStopFile.NAME)) -> {
          NativeDebugLogBridge.e("VpnProcessStartup", "Headless restore blocked by failed snapshot mutation")
          null
        }
        else -> runCatching { SessionSnapshotStore.load(appContext) }
          .onFailure { NativeDebugLogBridge.w("VpnProcessStartup", "Headless snapshot read failed", it) }
          .getOrNull()
          ?.takeIf { allowUserStopped || !it.userStopped }
      }
      // The probe runs only when a snapshot survived the filters above.
      val consentMissing = headlessConsentMissing(snapshot) { isVpnConsentMissing(appContext) }
      if (consentMissing) VpnNotifications.postDropped(appContext)
      main.post { done(HeadlessPreflight(snapshot, consentMissing)) }
    }
  }

  fun postConsentMissing(context: Context) {
    submitIo { VpnNotifications.postDropped(context.applicationContext) }
  }

  fun markUiApplicationReady() {
    markReady(ProcessRole.UI)
  }

  private fun markReady(role: ProcessRole) {
    val pending: List<() -> Unit>
    synchronized(lock) {
      ready[role] = true
      pending = waiters.remove(role) ?: emptyList()
    }
    // Posting happens outside the lock so callbacks never run while lock is held.
    pending.forEach { main.post { it() } }
  }
}
