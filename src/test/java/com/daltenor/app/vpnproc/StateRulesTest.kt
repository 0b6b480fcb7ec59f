/*
 * Checks the vpnproc state rules by asserting what each one is expected to do: the kill-switch
 * latch and its file, how BundleSession passes core statuses to that latch, the last-stop marker,
 * the network recycle policy, the request-result cache, and tolerant parsing. Every test runs in a
 * fresh TemporaryFolder. Within a test the calls must keep their order, because each assertion
 * relies on the state the earlier calls left behind.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.corehost.PayloadPipe
import com.daltenor.app.vpnproc.KillSwitchLatch.ReleaseScope
import com.daltenor.app.vpnproc.KillSwitchLatch.Source
import com.daltenor.app.vpnproc.RecyclePolicy.NetworkKey
import java.io.File
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StateRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private val on = """{"kill_switch_engaged":true}"""
    private val off = """{"kill_switch_engaged":false}"""

    @Test
    fun latchKeepsHostLocalMarkersAndReleasesWithinScopeAndOwner() {
        val file = File(tmp.root, "ks/latch")
        val latch = KillSwitchLatch(file)
        // With enabled = false, engage writes nothing to the file, and releasing a latch that was
        // never engaged still reports true.
        KillSwitchLatch(file, enabled = false).engage(1)
        assertFalse(file.exists())
        assertTrue(latch.release(ReleaseScope.REMOTE))
        // When two remote engages arrive, the later owner replaces the earlier one, and a release
        // that names any other owner is refused.
        latch.engage(1, Source.REMOTE, "a")
        latch.engage(2, Source.REMOTE, "b")
        assertEquals("b", latch.owner())
        assertFalse(latch.release(ReleaseScope.REMOTE, "c"))
        // A host-local engage takes over from the remote one and drops its owner. The remote
        // engage after it changes neither the source nor the owner, and REMOTE scope cannot lift
        // it.
        latch.engage(3)
        latch.engage(4, Source.REMOTE, "d")
        assertEquals(Source.HOST_LOCAL to null, latch.source() to latch.owner())
        assertFalse(latch.release(ReleaseScope.REMOTE))
        // A new latch reads the engagement back from the file, but a latch built with enabled =
        // false reports not engaged.
        assertEquals(true to false, KillSwitchLatch(file).isEngaged() to KillSwitchLatch(file, enabled = false).isEngaged())
        assertTrue(latch.release(ReleaseScope.ANY, "c"))
        assertFalse(latch.isEngaged())
        // An unreadable file counts as a remote engagement, which a later remote engage takes over
        // with its own owner.
        file.writeText("{trunc")
        assertEquals(Source.REMOTE, latch.source())
        latch.engage(5, Source.REMOTE, "e")
        assertEquals("e", latch.owner())
        // A scope name that fromWire does not know still lets the matching owner release.
        assertTrue(latch.release(ReleaseScope.fromWire("bogus"), "e"))
    }

    @Test
    fun latchObservesOnlyStatusesThatSaySomethingAboutTheSwitch() {
        val latch = KillSwitchLatch(File(tmp.root, "latch"))
        // A kill_switch_policy given as an object records the engagement as remote, with the given
        // owner.
        latch.observe("""{"kill_switch_engaged":true,"kill_switch_policy":{}}""", false, 1, owner = "o")
        assertEquals(Source.REMOTE to "o", latch.source() to latch.owner())
        // Null, blank, empty-object and non-JSON statuses yield null and leave the latch alone,
        // even when release is allowed.
        listOf(null, "", " ", "{}", "nope").forEach {
            assertNull(it, KillSwitchLatch.statusEngaged(it))
            latch.observe(it, mayRelease = true, atMs = 2)
        }
        latch.observe(off, mayRelease = false, atMs = 2)
        assertTrue(latch.isEngaged())
        // The string true reads as engaged, but the number 1 does not.
        assertEquals(true to false, KillSwitchLatch.statusEngaged("""{"kill_switch_engaged":"true"}""") to KillSwitchLatch.statusEngaged("""{"kill_switch_engaged":1}"""))
        // A policy that is not an object leaves the engagement host-local. An off status in REMOTE
        // scope cannot release it, but one in the default scope can.
        latch.observe("""{"kill_switch_engaged":true,"kill_switch_policy":"x"}""", false, 3)
        assertEquals(Source.HOST_LOCAL, latch.source())
        latch.observe(off, true, 4, ReleaseScope.REMOTE)
        assertTrue(latch.isEngaged())
        latch.observe(off, true, 5)
        assertFalse(latch.isEngaged())
        // ownerOf trims both fields and hashes them joined by a NUL, so " ap " and "h\t" hash as
        // ap, NUL, h. The separator keeps ab + c apart from a + bc.
        fun owner(id: String, hash: String) = KillSwitchLatch.ownerOf(JSONObject().put("airport_id", id).put("auth_account_hash", hash).toString())
        assertEquals(PayloadPipe.sha256Hex("ap\u0000h".toByteArray()), owner(" ap ", "h\t"))
        assertNotEquals(owner("ab", "c"), owner("a", "bc"))
        // Null input, non-JSON input, a missing hash or a blank id all give no owner.
        assertEquals(listOf(null, null, null, null), listOf(null, "x", """{"airport_id":"a"}""").map { KillSwitchLatch.ownerOf(it) } + owner(" ", "h"))
    }

    @Test
    fun bundleStatusesReleaseTheLatchOnlyAfterASuccessfulClearInItsScope() {
        val latch = KillSwitchLatch(File(tmp.root, "latch"))
        var clearRc = 0
        // The proxy answers bundleClearKillSwitch with clearRc and every other call with 0, so
        // clearRc alone decides whether a clear succeeds.
        val core = Proxy.newProxyInstance(CorePort::class.java.classLoader, arrayOf(CorePort::class.java)) { _, m, _ ->
            if (m.name == "bundleClearKillSwitch") clearRc else 0
        } as CorePort
        val s = BundleSession(core, latch) { 1L }
        val identity = """{"airport_id":"ap","auth_account_hash":"h"}"""
        s.setClientIdentity(identity)
        s.observeStatus(on)
        assertEquals(Source.HOST_LOCAL to KillSwitchLatch.ownerOf(identity), latch.source() to latch.owner())
        // None of these releases the latch: a bare off status, an off status after
        // clearRemoteKillSwitch, or an off status after a clear that returns -1. The assertion
        // below covers all three.
        s.observeStatus(off)
        s.clearRemoteKillSwitch("sw", 1)
        s.observeStatus(off)
        clearRc = -1
        s.clearKillSwitch()
        s.observeStatus(off)
        assertTrue(latch.isEngaged())
        clearRc = 0
        s.clearKillSwitch()
        // After a successful clear, a status without the field still does nothing; only the next
        // off status releases.
        s.observeStatus("{}")
        assertTrue(latch.isEngaged())
        s.observeStatus(off)
        assertFalse(latch.isEngaged())
        // A fresh engagement needs a new clear before an off status can lift it.
        s.observeStatus(on)
        s.observeStatus(off)
        assertTrue(latch.isEngaged())
        // A direct release must name the recorded owner, and REMOTE scope with no owner fails.
        assertFalse(s.releaseLatch(ReleaseScope.ANY, "someone-else"))
        assertFalse(s.releaseLatch(ReleaseScope.REMOTE, null))
        assertTrue(s.releaseLatch(ReleaseScope.ANY, KillSwitchLatch.ownerOf(identity)))
    }

    @Test
    fun lastStopBlockSticksOnceRecordedAndWritesAreVerified() {
        val file = File(tmp.root, LastStopFile.NAME)
        assertEquals(null to false, LastStopFile.read(file) to LastStopFile.isRestoreBlocked(file))
        assertTrue(LastStopFile.write(file, "user_stop", 5))
        assertEquals("""{"reason":"user_stop","at_ms":5,"restore_blocked":false}""", LastStopFile.read(file).toString())
        assertFalse(LastStopFile.isRestoreBlocked(file))
        // Once recycle_snapshot_failed is recorded, the block survives a later user_stop write
        // until clear runs.
        assertTrue(LastStopFile.write(file, "recycle_snapshot_failed", 6))
        assertTrue(LastStopFile.write(file, "user_stop", 7))
        assertTrue(LastStopFile.read(file)!!.getBoolean("restore_blocked"))
        assertTrue(LastStopFile.clear(file))
        assertFalse(LastStopFile.isRestoreBlocked(file))
        // A truncated file blocks restore, and a user_stop written over it keeps the block.
        file.writeText("""{"reason":""")
        assertTrue(LastStopFile.isRestoreBlocked(file))
        assertTrue(LastStopFile.write(file, "user_stop", 8))
        assertTrue(LastStopFile.isRestoreBlocked(file))
        listOf("""{"at_ms":1}""", """{"reason":"x","restore_blocked":true}""").forEach { file.writeText(it); assertTrue(it, LastStopFile.isRestoreBlocked(file)) }
        // When a non-empty directory sits at the path, write and clear both report false.
        val dir = File(tmp.root, "dir").apply { mkdirs(); resolve("child").writeText("x") }
        assertFalse(LastStopFile.write(dir, "user_stop", 9))
        assertFalse(LastStopFile.clear(dir))
    }

    @Test
    fun recycleFiresOnlyOnATransportChangeAfterDebounceWithinRateLimits() {
        val p = RecyclePolicy()
        val wifi = NetworkKey("w1", "wifi")
        val cell = NetworkKey("c1", "cellular")
        // A null network, the first network and a second wifi network change no transport, so none
        // of them schedules a recycle.
        assertNull(p.onNetwork(null, 0))
        assertNull(p.onNetwork(wifi, 0))
        assertNull(p.onNetwork(NetworkKey("w2", "wifi"), 500))
        // The switch to cellular at 1000 sets a deadline of 3000. Another cellular network at 1500
        // pushes it to 3500.
        assertEquals(3000L, p.onNetwork(cell, 1000))
        assertEquals(3500L, p.onNetwork(NetworkKey("c2", "cellular"), 1500))
        assertFalse(p.shouldFire(3499))
        // Going back to wifi before the deadline drops the pending recycle, so nothing fires even
        // at 9000.
        assertNull(p.onNetwork(NetworkKey("w2", "wifi"), 3499))
        assertFalse(p.shouldFire(9000))
        assertEquals(7000L, p.onNetwork(cell, 5000))
        assertEquals(listOf(true, false), listOf(p.shouldFire(7000), p.shouldFire(7000)))
        assertNull(p.onNetwork(cell, 7100))
        // The deadline is 10_000, but firing waits until 12_000, 5000 after the fire at 7000. The
        // window then holds those two rebuilds.
        assertEquals(10_000L, p.onNetwork(wifi, 8000))
        assertEquals(listOf(false, true), listOf(p.shouldFire(11_999), p.shouldFire(12_000)))
        assertEquals(2, p.rebuildsInWindow(12_000))
        // With no debounce and no spacing, only the cap of two per 1000 ms holds back the change
        // at 30.
        val capped = RecyclePolicy(debounceMs = 0, minIntervalMs = 0, maxPerWindow = 2, windowMs = 1000)
        capped.onNetwork(wifi, 0)
        listOf(10L to cell, 20L to wifi).forEach { (t, k) -> capped.onNetwork(k, t); assertTrue(capped.shouldFire(t)) }
        capped.onNetwork(cell, 30)
        assertFalse(capped.shouldFire(30))
        // By 1015 the fire at 10 has left the window, so one slot is free and the change fires at
        // once.
        assertNull(capped.onNetwork(cell, 40))
        assertEquals(1015L, capped.onNetwork(wifi, 1015))
        assertTrue(capped.shouldFire(1015))
    }

    @Test
    fun requestResultsReplayAsIsolatedCopiesEvictedInInsertionOrder() {
        val cache = RequestResultCache()
        val reply = JSONObject().put("code", "OK")
        cache.put(null, reply)
        cache.put("", reply)
        assertEquals(0 to null, cache.size() to cache.get(null))
        cache.put("id0", reply)
        // put stores a copy and get returns a copy, so changing the original or a replayed reply
        // leaves the cached OK in place.
        reply.put("code", "BUSY")
        cache.get("id0")!!.put("replayed", true)
        assertEquals("""{"code":"OK"}""", cache.get("id0").toString())
        (1..15).forEach { cache.put("id$it", reply) }
        // Reads do not refresh id0, so with 16 entries held, id16 evicts it as the oldest
        // insertion.
        repeat(3) { cache.get("id0") }
        cache.put("id16", reply)
        assertEquals(16, cache.size())
        assertNull(cache.get("id0"))
        assertEquals("BUSY", cache.get("id1")!!.getString("code"))
    }

    @Test
    fun descriptorAndWireNamesReadTolerantly() {
        val scope = "0123456789abcdef".repeat(2)
        // Each unusable field falls back: the empty hash and the null mode become null, the
        // negative start becomes the given 9, the unknown origin becomes UI, and the uppercased
        // scope becomes null.
        val read = SessionDescriptor.fromJson(JSONObject("""{"node_hash":"","route_mode":null,"started_at_ms":-5,"origin":"Headless","lane_rules_scope":"${scope.uppercase()}"}"""), 9)
        assertEquals(SessionDescriptor(null, null, null, 9, SessionOrigin.UI, null), read)
        // Upper-case CONNECTED and null both give null.
        assertEquals(listOf(HostState.AWAITING_TUN, null, null), listOf("awaiting_tun", "CONNECTED", null).map { HostState.fromWire(it) })
    }
}
