/*
 * Unit tests for two pure pieces. PreviousProcessExitPolicy turns an exit reason and status into
 * labels and picks the exit record that belongs to a session window. SessionSnapshotStore saves,
 * loads, marks and clears the session snapshot file, and reports each change as APPLIED, ABSENT or
 * FAILED.
 */
package com.daltenor.app

import com.daltenor.app.PreviousProcessExitPolicy as P
import com.daltenor.app.vpnproc.SessionDescriptor
import com.daltenor.app.vpnproc.SessionOrigin
import com.daltenor.app.vpnproc.SessionSnapshot
import com.daltenor.app.vpnproc.SnapshotMutationResult.ABSENT
import com.daltenor.app.vpnproc.SnapshotMutationResult.APPLIED
import com.daltenor.app.vpnproc.SnapshotMutationResult.FAILED
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExitAndSnapshotTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun exitReasonsTellSigkillApartFromOtherSignals() {
        assertEquals(listOf("native_crash", "unknown"), listOf(P.REASON_CRASH_NATIVE, 99).map(P::reasonLabel))
        // Only a SIGNALED exit with status 9 is classed as sigkill. The same status under the
        // crash or ANR reasons gives null, and a null reason gives unknown.
        val kill = mapOf(
            (P.REASON_SIGNALED to 9) to "sigkill", (P.REASON_SIGNALED to 11) to null, (P.REASON_CRASH to 9) to null, (P.REASON_ANR to 9) to null,
            (P.REASON_MEMORY_LIMITER to 0) to "low_memory", (P.REASON_FREEZER to 0) to "oem_or_system", (null to 9) to "unknown",
        )
        kill.forEach { (k, want) -> assertEquals("$k", want, P.killClass(k.first, k.second)) }
        // For signaled exits, crashType keys on the status: 9 is process_killed and 11 is
        // native_crash. A native crash reason gives native_crash whatever the status.
        val crash = mapOf(
            (P.REASON_SIGNALED to 9) to "process_killed", (P.REASON_SIGNALED to 11) to "native_crash", (P.REASON_CRASH_NATIVE to 9) to "native_crash",
            (P.REASON_ANR to 0) to "anr", (null to 11) to "process_killed", (P.REASON_LOW_MEMORY to 0) to "process_killed",
        )
        crash.forEach { (k, want) -> assertEquals("$k", want, P.crashType(k.first, k.second)) }
    }

    @Test
    fun sessionExitIsTheLatestInTheSkewWidenedClampedWindow() {
        // Builds exits with the given timestamps, all with pid 1, and returns the timestamp of the
        // one chosen for the session window.
        fun pick(start: Long, end: Long, vararg ts: Long) = P.selectForSession(ts.map { PreviousProcessExit(it, 0, 0, 0, 0, 1, null) }, start, end)?.timestampMs
        // With start and end both at 1,000,000, the exits at 700,000 and 1,300,000 qualify but
        // 699,999 and 1,300,001 do not. So the window is widened by 300,000 ms on each side, and
        // the latest qualifying exit wins.
        assertEquals(1_300_000L, pick(1_000_000, 1_000_000, 699_999, 700_000, 1_300_000, 1_300_001))
        assertEquals(700_000L, pick(1_000_000, 1_000_000, 699_999, 700_000))
        // The widened lower bound is clamped at zero: 100,000 - 300,000 would be negative, yet -1
        // is never chosen while 0 is.
        assertNull(pick(100_000, 200_000, -1))
        assertEquals(0L, pick(100_000, 200_000, -1, 0))
        // At the top the bound is clamped rather than overflowing, so Long.MAX_VALUE can still be
        // chosen.
        assertEquals(Long.MAX_VALUE, pick(1, Long.MAX_VALUE - 1, Long.MAX_VALUE))
        assertNull(pick(0, 0))
        // When two exits share a timestamp, the first one in the list wins.
        assertEquals(1, P.selectForSession(listOf(PreviousProcessExit(5, 0, 0, 0, 0, 1, null), PreviousProcessExit(5, 0, 0, 0, 0, 2, null)), 5, 5)!!.pid)
    }

    @Test
    fun snapshotRoundTripsAndMutationsReportWhatHappened() {
        val store = SessionSnapshotStore
        // With no file, load gives null and both mutations report ABSENT.
        assertEquals(listOf(null, ABSENT, ABSENT), listOf(store.load(ctx), store.markUserStopped(ctx, true), store.clear(ctx)))
        val desc = SessionDescriptor("n", "rule", "c", 5, SessionOrigin.HEADLESS, "0123456789abcdef".repeat(2))
        val snap = SessionSnapshot("""{"a":1}""", null, "127.0.0.1", 9, desc)
        assertTrue(store.save(ctx, snap))
        assertEquals(snap, store.load(ctx))
        // Marking twice reports APPLIED both times, and the loaded snapshot equals the original
        // with userStopped set.
        assertEquals(listOf(APPLIED, APPLIED), listOf(store.markUserStopped(ctx, true), store.markUserStopped(ctx, true)))
        assertEquals(snap.copy(userStopped = true), store.load(ctx))
        val bare = SessionSnapshot("{}", "{}", null, 9, null)
        store.save(ctx, bare)
        assertEquals(bare, store.load(ctx))
        // A descriptor start time of 0 loads back as 9, the snapshot's fourth argument.
        store.save(ctx, snap.copy(descriptor = desc.copy(startedAtMs = 0)))
        assertEquals(9L, store.load(ctx)!!.descriptor!!.startedAtMs)
        val file = File(ctx.filesDir, "vpn_session_snapshot.json")
        file.writeText("{")
        // Malformed JSON loads as null and makes markUserStopped report FAILED. An empty config
        // string also loads as null, yet clear still deletes the file and reports APPLIED, then
        // ABSENT.
        assertEquals(null to FAILED, store.load(ctx) to store.markUserStopped(ctx, true))
        file.writeText("""{"config":""}""")
        assertNull(store.load(ctx))
        assertEquals(listOf(APPLIED, ABSENT), listOf(store.clear(ctx), store.clear(ctx)))
    }
}
