/*
 * Plain JUnit tests, without Robolectric, for the small decision helpers: the service generation
 * guard, the core session coordinator, stop confirmation, the protect contract, start-source and
 * failure tokens, sentinel sampling and file updates, and FdHandoff. Most assertions pack several
 * calls into one list, so each input sits beside its expected output. The protect contract is
 * process-wide state, so it is reset after every test.
 */
package com.daltenor.app

import com.daltenor.app.VpnServiceGenerationGuard.StartDecision.DUPLICATE
import com.daltenor.app.VpnServiceGenerationGuard.StartDecision.REJECT
import com.daltenor.app.VpnServiceGenerationGuard.StartDecision.REPLACE_DATA_PLANE
import com.daltenor.app.VpnServiceGenerationGuard.StartDecision.START
import n1.FdHandoff
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GuardsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * VpnProtectContract keeps static state; resetting it after each test stops a declared VPN
     * session from leaking into the next one.
     */
    @After fun resetContract() = VpnProtectContract.resetForTest()

    @Test
    fun serviceGuardOwnsOnlyTheActiveGenerationUntilDestroy() {
        val g = VpnServiceGenerationGuard()
        // A start is rejected when its first pair differs from its second pair, or when an epoch
        // or generation is 0.
        assertEquals(listOf(REJECT, REJECT, REJECT, REJECT), listOf(g.acceptStart(0, 1, 0, 1), g.acceptStart(7, 1, 8, 1), g.acceptStart(7, 0, 7, 0), g.acceptStart(7, 1, 7, 2)))
        // Before any start, a stop with generation 0 is accepted and a stop naming generation 1 is
        // not.
        assertEquals(listOf(true, false), listOf(g.acceptStop(7, 0), g.acceptStop(7, 1)))
        // A matching start is START the first time and DUPLICATE when repeated.
        assertEquals(listOf(START, DUPLICATE), listOf(g.acceptStart(7, 1, 7, 1), g.acceptStart(7, 1, 7, 1)))
        assertEquals(listOf(false, false, true), listOf(g.acceptStop(8, 1), g.acceptStop(7, 2), g.acceptStop(7, 1)))
        // A newer generation in the same epoch gives REPLACE_DATA_PLANE. Going back to the older
        // generation is rejected, and stops for it are now refused.
        assertEquals(listOf(REPLACE_DATA_PLANE, REJECT), listOf(g.acceptStart(7, 2, 7, 2), g.acceptStart(7, 1, 7, 2)))
        assertFalse(g.acceptStop(7, 1))
        // Accepting a stop does not release ownership. Generation 2 is still reported at destroy,
        // but only once, and afterwards the guard gives START to a fresh pair.
        assertEquals(listOf(2L, null), listOf(g.generationForDestroy(), g.generationForDestroy()))
        assertEquals(START, g.acceptStart(9, 3, 9, 3))
    }

    @Test
    fun coreGenerationsOnlyGrowAndStaleCallsAreRefused() {
        // CoreSessionCoordinator hands out generations from beginConnect. Calls that name a
        // superseded generation return false or do nothing.
        val c = CoreSessionCoordinator()
        val g1 = c.beginConnect(false)
        assertTrue(c.markConnected(g1))
        val g2 = c.beginConnect(true)
        assertTrue(g2 > g1)
        assertFalse(c.markConnected(g1))
        assertFalse(c.beginStop(g1))
        // markStopped and markStopFailed for the old g1 are ignored, so g2 stays current in
        // STARTING(replacement).
        c.markStopped(g1)
        c.markStopFailed(g1)
        assertEquals(g2, c.currentGeneration())
        assertEquals("STARTING(replacement)", c.state())
        assertTrue(c.beginStop(g2))
        assertFalse(c.beginStop(null))
        // A failed stop keeps g2 current in STOP_FAILED, and the stop can be retried. Only
        // markStopped resets to generation 0 and IDLE, and the next connect still gets a larger
        // generation.
        c.markStopFailed(g2)
        assertTrue(c.isCurrent(g2))
        assertEquals("STOP_FAILED(replacement)", c.state())
        assertTrue(c.beginStop(g2))
        c.markStopped(g2)
        assertEquals(0L to "IDLE", c.currentGeneration() to c.state())
        assertTrue(c.beginConnect(false) > g2)
    }

    @Test
    fun coreCountsAsStoppedByLifecycleElseByRunningAndRc() {
        assertEquals(
            listOf(true, false, true, false, false),
            listOf(Triple(-1, 0, true), Triple(0, 2, false), Triple(null, null, false), Triple(-1, null, false), Triple(0, null, true))
                .map { CoreStopConfirmation.isStopped(it.first, it.second, it.third) },
        )
    }

    @Test
    fun noServiceProtectIsUsableOnlyOutsideAVpnSession() {
        // NO_SERVICE is usable until a VPN session is declared. After that, only 1 is usable among
        // 2, 1, 0 and 7, and 7 stays unusable even with vpnSession passed as false.
        assertTrue(VpnProtectContract.usable(VpnProtectContract.NO_SERVICE))
        VpnProtectContract.declareVpnSession(true)
        assertEquals(listOf(false, true, false, false), listOf(2, 1, 0, 7).map { VpnProtectContract.usable(it) })
        assertFalse(VpnProtectContract.usable(7, vpnSession = false))
        // normalize maps 7 and -1 to 0 and keeps 1 and 2.
        assertEquals(listOf(0, 0, 1, 2), listOf(7, -1, 1, 2).map { VpnProtectContract.normalize(it) })
    }

    @Test
    fun startSourceAndFailureTokensStayInClosedSets() {
        // The VpnService class name with false gives sticky_restart, and a null name gives other.
        assertEquals(
            listOf("sticky_restart", "other"),
            listOf("android.net.VpnService" to false, null to true).map { VpnServiceStartSourceClassifier.classify(it.first, it.second, "start").wire },
        )
        // nativeTun keeps threw and rc=-13 after its prefix. rc=1234567, an empty rc, a trailing
        // space and an embedded newline all become other.
        assertEquals(
            listOf("threw", "rc=-13", "other", "other", "other", "other"),
            listOf("threw", VpnStartupFailureReason.rc(-13), "rc=1234567", "rc=", "threw ", "no_interface\nx")
                .map { VpnStartupFailureReason.nativeTun(it).removePrefix("native-tun-start-failed:") },
        )
    }

    @Test
    fun sentinelSamplingAdmitsCurrentTokensOncePerInterval() {
        // parseStatusKb reads a positive kB value after the field name, a colon and a tab. Zero, a
        // missing tab, a longer field name or an MB unit give null.
        val kb = { s: String -> SentinelSampling.parseStatusKb(s, "VmRSS") }
        assertEquals(1234L, kb("Name:\tx\nVmRSS:\t    1234 kB\n"))
        listOf("VmRSS:\t0 kB", "VmRSS:1234 kB", "VmRSSx:\t12 kB\nVmHWM:\t5 kB", "VmRSS:\t12 MB").forEach { assertNull(it, kb(it)) }
        // The gate accepts only when the two tokens match and are non-zero. With a third argument
        // of 0 it accepts at once; otherwise now must reach that value plus 85,000 ms. For
        // example, 100,000 + 85,000 = 185,000 is accepted, but 184,999 is not.
        assertEquals(
            listOf(true, false, false, false, true),
            listOf(Triple(5L, 5L, 0L) to 1L, Triple(0L, 0L, 0L) to 1L, Triple(5L, 6L, 0L) to 1L, Triple(5L, 5L, 100_000L) to 184_999L, Triple(5L, 5L, 100_000L) to 185_000L)
                .map { (g, now) -> SentinelSamplingGate(g.first, { g.second }, g.third).accepts(now) },
        )
    }

    @Test
    fun sentinelUpdatesMergeUnderTheGateAndPublishAtomically() {
        val file = tmp.newFile("sentinel.json")
        file.writeText("""{"pid":1,"runtime_context":{"a":1},"memory_distribution":{"x":1}}""")
        val open = SentinelSamplingGate(5, { 5 }, 0)
        val lock = Any()
        // applyDart merges its fields into runtime_context and stores its timestamp as
        // dart_updated_at_ms. applyNative then sets updated_at_ms to 43, replacing the 1 from the
        // Dart payload. pid and memory_distribution are kept as they were.
        assertTrue(SentinelFileUpdates.applyDart(file, lock, open, 1, JSONObject("""{"b":2,"updated_at_ms":1}"""), 42))
        assertTrue(SentinelFileUpdates.applyNative(file, lock, open, 1, null, 43))
        assertEquals(
            """{"pid":1,"runtime_context":{"a":1,"b":2,"updated_at_ms":43,"dart_updated_at_ms":42},"memory_distribution":{"x":1}}""",
            file.readText(),
        )
        val before = file.readText()
        // A gate whose tokens no longer match turns the update down with false and leaves the file
        // unchanged.
        assertFalse(SentinelFileUpdates.applyDart(file, lock, SentinelSamplingGate(5, { 6 }, 0), 1, JSONObject().put("c", 3), 45))
        // When the trailing check returns false the update throws IllegalStateException. The file
        // keeps its earlier text, and no .tmp file is left behind.
        assertThrows(IllegalStateException::class.java) { SentinelFileUpdates.applyDart(file, lock, open, 1, JSONObject().put("c", 3), 46) { _, _ -> false } }
        assertEquals(before, file.readText())
        assertFalse(tmp.root.resolve("sentinel.json.tmp").exists())
        // A file that holds a JSON array rather than an object makes the native update return
        // false.
        file.writeText("[1]")
        assertFalse(SentinelFileUpdates.applyNative(file, lock, open, 1, null, 47))
    }

    @Test
    fun fdHandoffCleansUpUnlessTheStartTookTheFd() {
        // handoff returns the start's result. Cleanup runs on the fd unless the start returned 0,
        // so fd 3 is kept while 4 and 5 are cleaned.
        val h = FdHandoff()
        val cleaned = mutableListOf<Int>()
        val cleanup: (Int) -> Unit = { cleaned += it }
        assertEquals(listOf(0, -1, 1), listOf(h.handoff(3, {}, { 0 }, cleanup), h.handoff(4, {}, { -1 }, cleanup), h.handoff(5, {}, { 1 }, cleanup)))
        // If start throws, or the step before it throws so start never runs, the fd is still
        // cleaned and the error propagates.
        assertThrows(IllegalStateException::class.java) { h.handoff(6, {}, { error("start") }, cleanup) }
        var started = false
        assertThrows(UnsatisfiedLinkError::class.java) { h.handoff(7, { throw UnsatisfiedLinkError() }, { started = true; 0 }, cleanup) }
        assertFalse(started)
        assertEquals(listOf(4, 5, 6, 7), cleaned)
        // A failing cleanup does not replace the start's result: -2 is still returned.
        assertEquals(-2, h.handoff(8, {}, { -2 }, { error("cleanup") }))
    }
}
