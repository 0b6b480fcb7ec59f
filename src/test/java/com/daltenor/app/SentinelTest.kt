/*
 * Tests vpn_sentinel.json, a file in filesDir that records the running core's pid, memory figures
 * and a runtime context while a session is up. The UI feeds context through sentinel.update, which
 * is rate limited. A user-stopped disconnect removes the file, and after a plain disconnect a
 * later update leaves no file. On app start, a leftover file whose pid is not the current process
 * is matched against ApplicationExitInfo, logged under the NativeSignalWatchdog tag and deleted.
 */
package com.daltenor.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Looper
import android.os.Process
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SentinelTest : AppTest() {
    private val file get() = File(app.filesDir, "vpn_sentinel.json")
    private fun sentinel() = JSONObject(file.readText())
    /**
     * Each update sends its pairs nested inside an update map.
     */
    private fun update(vararg kv: Pair<String, Any>) = call("sentinel.update", mapOf("update" to mapOf(*kv)))
    private fun context() = sentinel().getJSONObject("runtime_context")
    private fun watchdogLog() = ShadowLog.getLogsForTag("NativeSignalWatchdog").map { it.msg }

    @Test
    fun sentinelFollowsTheRunningCore() {
        connectAndEstablish()
        assertEquals(Process.myPid(), sentinel().getInt("pid"))
        assertTrue(sentinel().getJSONObject("memory_distribution").getLong("vmrss_kb") > 0)
        update("screen" to "home")
        assertEquals("home", context().getString("screen"))
        callMap("disconnect", mapOf("request_id" to "stop", "user_stopped" to true))
        assertFalse(file.exists())
    }

    @Test
    fun updatesAreRateLimitedAndEndWithTheCore() {
        connectAndEstablish()
        // The second update arrives within the rate-limit window and is dropped. The supplied
        // updated_at_ms of 1 is replaced with a later time.
        update("screen" to "a", "updated_at_ms" to 1)
        update("screen" to "b")
        assertEquals("a", context().getString("screen"))
        assertTrue(context().getLong("updated_at_ms") > 1)
        // After 85 seconds the window has passed, so the next update is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(85))
        update("screen" to "c")
        assertEquals("c", context().getString("screen"))
        callMap("disconnect", mapOf("request_id" to "stop"))
        // Ninety seconds after the disconnect, an update still leaves no file behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        update("screen" to "d")
        assertFalse(file.exists())
    }

    @Test
    fun previousCrashIsLoggedAndCleared() {
        val now = System.currentTimeMillis()
        val vpn = "com.daltenor.app:vpn"
        // Writes a sentinel as a vpn process would leave it: started a minute ago and last updated
        // 30 seconds ago.
        fun leave(pid: Int) = file.writeText(
            JSONObject().put("pid", pid).put("process", vpn).put("started_at_ms", now - 60_000)
                .put("runtime_context", JSONObject().put("updated_at_ms", now - 30_000)).toString(),
        )
        // Exit records for pid 4242 are added to the shadow ActivityManager with fixed importance
        // and PSS, which the log line echoes.
        fun exit(process: String, reason: Int, at: Long) = shadowOf(app.getSystemService(ActivityManager::class.java))
            .addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setPid(4242).setProcessName(process).setReason(reason)
                    .setTimestamp(at).setImportance(125).setPss(2048).build(),
            )
        // Of these three records, only the recent native crash of the vpn process is reported. The
        // other two differ in age or process name.
        exit(vpn, ApplicationExitInfo.REASON_CRASH_NATIVE, now - 20_000)
        exit(vpn, ApplicationExitInfo.REASON_LOW_MEMORY, now - 3_600_000)
        exit("com.daltenor.app", ApplicationExitInfo.REASON_ANR, now - 10_000)

        fun appStart() {
            (app as RelayApplication).onCreate()
            drainStartupIo()
        }

        // A sentinel holding the current pid is a live core, so it is kept and nothing is logged.
        leave(Process.myPid())
        appStart()
        assertTrue(file.exists())
        assertTrue(watchdogLog().isEmpty())
        leave(4242)
        appStart()
        assertFalse(file.exists())
        assertEquals(
            "Core of pid=4242 ended without a stop (checked by ui): " +
                "reason=native_crash kill_class=null crash_type=native_crash importance=125 pss_kb=2048",
            watchdogLog().single(),
        )
        // With no exit record for pid 5151, the file is still removed and the log says so.
        leave(5151)
        appStart()
        assertFalse(file.exists())
        assertTrue(watchdogLog().last().endsWith("no exit record"))
    }
}
