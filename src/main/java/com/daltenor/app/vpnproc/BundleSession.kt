/*
 * Forwards bundle commands to the core and records each one that succeeded, so a fresh engine can
 * be brought to the same state. Every setter changes its field only after a success code.
 * onEngineStarted replays identity, key, bundles, activation and kill switch in that order. The
 * kill-switch calls also set releaseScope, which observeStatus reads to decide whether a
 * disengaged status may release the KillSwitchLatch.
 */
package com.daltenor.app.vpnproc

import org.json.JSONArray
import org.json.JSONObject

/**
 * The bundle state of the host's session: runs each bundle command through the core, keeps what
 * succeeded so [onEngineStarted] can give a new engine (recycle, headless restore) the same
 * state, and drives the [KillSwitchLatch] from the statuses it observes.
 */
class BundleSession(
    private val core: CorePort,
    private val latch: KillSwitchLatch,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** What one replay re-applied; [failed] names the steps the new engine refused. */
    data class ReplayReport(val origin: SessionOrigin, val steps: Int, val failed: List<String>) {
        fun toJson(): JSONObject = JSONObject()
            .put("origin", origin.wire)
            .put("steps", steps)
            .put("failed", JSONArray(failed))
    }

    private var identity: String? = null
    private var sessionKey: String? = null
    /** Loaded bundle elements, keyed by their JSON text so a reload of the same element is kept once. */
    private val bundles = LinkedHashSet<String>()
    private var activeBundle: String? = null
    private var killSwitchSet = false
    /** Set by a successful clear: how far the next disengaged status may release the latch. */
    private var releaseScope: KillSwitchLatch.ReleaseScope? = null

    @Synchronized
    fun setClientIdentity(identityJson: String): Int? =
        core.bundleSetClientIdentity(identityJson)?.also { if (it == 0) identity = identityJson }

    @Synchronized
    fun setSessionKey(hex: String): Int? =
        core.bundleSetSessionKey(hex)?.also { if (it == 0) sessionKey = hex.ifBlank { null } }

    @Synchronized
    fun loadMany(payload: ByteArray): Int? =
        core.bundleLoadMany(payload)?.also { rc ->
            if (rc < 0) return@also
            // Ranges are inclusive, hence last - first + 1; a payload the slicer cannot split
            // records nothing.
            JsonArraySlicer.elements(payload)?.forEach { range ->
                bundles += String(payload, range.first, range.last - range.first + 1, Charsets.UTF_8)
            }
        }

    @Synchronized
    fun activate(bundleId: String): Int? =
        core.bundleActivate(bundleId)?.also { if (it == 0) activeBundle = bundleId }

    @Synchronized
    fun setKillSwitch(): Int? =
        core.bundleSetKillSwitch()?.also {
            // Setting the switch drops any pending release scope, so an earlier clear can no
            // longer release the latch.
            if (it == 0) {
                killSwitchSet = true
                releaseScope = null
            }
        }

    @Synchronized
    fun clearKillSwitch(): Int? =
        core.bundleClearKillSwitch()?.also {
            if (it == 0) {
                killSwitchSet = false
                releaseScope = KillSwitchLatch.ReleaseScope.ANY
            }
        }

    @Synchronized
    fun clearRemoteKillSwitch(switchId: String, sequence: Long): Int? =
        core.bundleClearRemoteKillSwitch(switchId, sequence)?.also {
            // A remote clear leaves killSwitchSet unchanged and permits only a REMOTE-scoped
            // release.
            if (it == 0) releaseScope = KillSwitchLatch.ReleaseScope.REMOTE
        }

    /**
     * An engaged status engages the latch for the current client identity; a disengaged one
     * releases it only after a successful clear, within that clear's scope.
     */
    @Synchronized
    fun observeStatus(status: String?) {
        val scope = releaseScope
        latch.observe(
            status,
            mayRelease = scope != null,
            atMs = clock(),
            clearScope = scope ?: KillSwitchLatch.ReleaseScope.REMOTE,
            owner = KillSwitchLatch.ownerOf(identity),
        )
        // Only a definite false consumes the scope; an engaged or unreadable (null) status keeps
        // it for a later status.
        if (KillSwitchLatch.statusEngaged(status) == false) releaseScope = null
    }

    /** Releases the latch within [scope]; a latch engaged under another owner than [keepOwner] stays. */
    fun releaseLatch(scope: KillSwitchLatch.ReleaseScope, keepOwner: String?): Boolean =
        latch.release(scope, keepOwner)

    /** Re-applies this session's bundle state to a new engine; null when there is nothing to replay. */
    @Synchronized
    fun onEngineStarted(origin: SessionOrigin): ReplayReport? {
        // Counts the recorded items: for example, identity, key and active bundle plus two loaded
        // elements give 5.
        val steps = replayLogSize()
        if (steps == 0) return null
        val failed = mutableListOf<String>()
        fun step(name: String, call: () -> Int?) {
            // A throw counts as a failed step, so one bad step does not stop the rest of the
            // replay.
            val rc = try { call() } catch (_: Throwable) { null }
            if (rc == null || rc < 0) failed += name
        }
        identity?.let { step("set_client_identity") { core.bundleSetClientIdentity(it) } }
        sessionKey?.let { step("set_session_key") { core.bundleSetSessionKey(it) } }
        if (bundles.isNotEmpty()) {
            // Rejoins the stored elements into one array in first-load order, e.g. {"id":"a"} and
            // {"id":"b"} become [{"id":"a"},{"id":"b"}].
            val joined = bundles.joinToString(",", "[", "]").toByteArray(Charsets.UTF_8)
            step("load_many") { core.bundleLoadMany(joined) }
        }
        activeBundle?.let { step("activate") { core.bundleActivate(it) } }
        if (killSwitchSet) step("set_kill_switch") { core.bundleSetKillSwitch() }
        // steps is the recorded count, not the number of calls made; one load_many covers all of
        // the elements.
        return ReplayReport(origin, steps, failed)
    }

    @Synchronized
    fun replayLogSize(): Int =
        listOfNotNull(identity, sessionKey, activeBundle).size + bundles.size + (if (killSwitchSet) 1 else 0)
}
