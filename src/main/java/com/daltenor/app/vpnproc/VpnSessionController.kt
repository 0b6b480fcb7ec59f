/*
 * Runs one host-side VPN session through IDLE, STARTING, AWAITING_TUN, CONNECTED, STOPPING,
 * STOP_FAILED, RECYCLING and RESTORING, and answers the requests that drive it. Public entry
 * points wrap their work with post, so each runs as one task on the lifecycle executor and shares
 * the mutable fields without further locking. connectLocked, recycleBody and restoreHeadlessBody
 * all start the Core through startEngineLocked; every stop goes through stopCoreLocked and
 * finishStopLocked; onTunEstablished finishes a start by persisting or adjusting the durable
 * snapshot. Replies are fenced by host epoch and Core generation, repeated request ids replay
 * cached results, and publishStatus rebuilds and emits the status after each change.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.CoreSessionCoordinator
import com.daltenor.app.CoreStopConfirmation
import com.daltenor.app.corehost.CoreHostProtocol
import com.daltenor.app.corehost.CoreHostProtocol.Code
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The host-side VPN session state machine.
 *
 * Every lifecycle request ([connect], [disconnect], ...) is serialized onto the
 * caller-supplied [lifecycle] executor and runs to completion as one step; a
 * per-session Core generation ([sessions]) fences completions so a slow
 * teardown cannot kill a newer Core.
 *
 * This class owns the session state ([HostState]), the awaiting-TUN deadline,
 * the UI attach lifecycle, status publication, and the recycle and
 * headless-restore paths. Status and events go to [events].
 */
class VpnSessionController(
    private val core: CorePort,
    private val env: ControllerEnv,
    val epoch: HostEpoch,
    /** The serial executor that runs every lifecycle step. */
    private val lifecycle: Executor,
    private val events: HostEventSink,
    private val bundle: BundleSession,
    private val latch: KillSwitchLatch,
    /** Runtime mode this host was spawned for; reported in status/hello. */
    val mode: String,
    private val config: Config = Config(),
) {
    /** Session timing policy. */
    data class Config(
        val awaitingTunDeadlineMs: Long = 120_000L,
        val uiDeathGraceMs: Long = 15_000L,
        val teardownPollAttempts: Int = 8,
        /** Running-confirmation poll: number of polls. */
        val runningPollAttempts: Int = 20,
        val pollIntervalMs: Long = 250L,
    )

    /** One VPN session request (the connect body). */
    data class ConnectRequest(
        val requestId: String?,
        val configJson: String,
        val hydraConfigJson: String?,
        val serverIp: String?,
        val descriptor: SessionDescriptor?,
    )

    /**
     * Bookkeeping for a started generation until its TUN comes up. A null configJson marks a
     * recycle or headless start whose snapshot already exists, so onTunEstablished consumes the
     * user-stop mark instead of saving a new snapshot.
     */
    data class Pending(
        val generation: Long,
        val configJson: String?,
        val hydraConfigJson: String?,
        val serverIp: String?,
        val descriptor: SessionDescriptor,
    )

    /**
     * The newest stop reason and its wall-clock time; recordStop keeps it in lastStop, tries to
     * persist it, and publishStatus reports it as last_stop.
     */
    data class StopRecord(
        val reason: String,
        val atMs: Long,
    )

    /** Engine-ready bookkeeping and its status projection. */
    data class EngineReady(
        val generation: Long,
        val origin: SessionOrigin,
        val atMs: Long,
        val replay: BundleSession.ReplayReport?,
        /** Set once the engine-ready event was acknowledged. */
        val acked: Boolean = false,
    ) {
        /**
         * The replay key is added only when a replay report exists, so the projection never
         * carries a null replay.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject =
            JSONObject()
                .put("generation", generation)
                .put("origin", origin.wire)
                .put("at_ms", atMs)
                .put("acked", acked)
                .apply { replay?.let { put("replay", it.toJson()) } }
    }

    /**
     * Generation coordinator; across this class a current generation of 0 is read as "no Core
     * session active".
     */
    private val sessions = CoreSessionCoordinator()
    /**
     * Replies keyed by request id for connect, disconnect, lane operations and rule-set reloads,
     * so a retried request receives the first answer instead of running again; it holds
     * RESULT_CACHE_SIZE (16) entries.
     */
    private val results = RequestResultCache(RESULT_CACHE_SIZE)
    /**
     * Written only by publishStatus; statusSnapshot copies it through toString so callers on other
     * threads get their own JSONObject.
     */
    private val statusRef = AtomicReference(JSONObject())

    /**
     * Volatile because currentState and the status query read it off the lifecycle executor; it is
     * written only through setState.
     */
    @Volatile private var state: HostState = HostState.IDLE
    /**
     * Wall time of the last real state change, reported as state_since_ms.
     */
    @Volatile private var stateSinceMs: Long = env.wallMs()
    /**
     * Incremented by every publishStatus, so receivers can order status messages; the
     * constructor's first publish sends seq 1.
     */
    private var seq = 0L
    /**
     * Set by setConsentPending, cleared by a consent result, a finishing UI detach and every
     * connect; while it is true with the UI attached, the awaiting-TUN deadline re-arms instead of
     * stopping the session.
     */
    private var consentPending = false
    /**
     * Set by connect, recycle and headless restore, consumed by onTunEstablished for the same
     * generation, and cleared by a confirmed stop.
     */
    private var pending: Pending? = null
    /**
     * The descriptor of the established session; publishStatus falls back to the pending
     * descriptor while this is null.
     */
    private var descriptor: SessionDescriptor? = null
    /**
     * Reported only together with CONNECTED, so a stale true during another state never shows as
     * established.
     */
    @Volatile private var vpnEstablished = false
    @Volatile private var uiAttached = false
    @Volatile private var uiForeground = false
    /** Server IP of the current session; cleared when the Core stops. */
    @Volatile var serverIp: String? = null
        /**
         * Written by connect, recycle, headless restore and a lane swap that carries a server IP;
         * stopCoreLocked nulls it after a confirmed stop.
         */
        private set
    /**
     * Wire code of the latest failure recorded here, reported as last_error_code.
     */
    private var lastErrorCode: String? = null
    private var lastStop: StopRecord? = null
    /**
     * Reset by each UI connect, set by noteEngineReady on recycle and headless restore, and
     * flipped to acknowledged by ackEngineReady.
     */
    private var lastEngineReady: EngineReady? = null
    /**
     * Incremented by each emitted bundle_status message; also part of bundleFingerprint, so a
     * bundle op that publishes bundle status triggers a status publish.
     */
    private var bundleStatusSeq = 0L
    /** Start source of the newest service instance, recorded only. */
    private var serviceStartSource: String? = null
    /**
     * Counts recordServiceStartSource calls; status carries it only once it is above zero.
     */
    private var serviceStartCount = 0L
    /** Set when a durable snapshot write or clear failed; blocks headless
     * restore and recycle in this process. */
    private var restoreBlocked = false
    /**
     * Timer from armAwaitingDeadline; cancelled when TUN comes up or any stop finishes.
     */
    private var awaitingDeadline: Cancellable? = null
    /**
     * Timer from a finishing UI detach during AWAITING_TUN; cancelled by a UI reattach or
     * cancelTimers.
     */
    private var uiGrace: Cancellable? = null

    /** The attached data-plane host, if any. */
    @Volatile private var dataPlane: DataPlaneHost? = null
    /** Cached JNI ABI version; 0 until first read. */
    @Volatile private var jniAbi = 0

    /** Generation whose lane state became unknown after a core call returned
     *  below -1; further swaps and reloads on it wait for a restart. */
    @Volatile private var laneUnknownGeneration = 0L

    init {
        // Publishing at construction gives statusSnapshot and hello a complete IDLE status before
        // any request arrives.
        publishStatus()
    }

    /**
     * Replaces any attached host; recycleBody refuses to run while this is null.
     */
    fun attachDataPlane(host: DataPlaneHost) {
        dataPlane = host
    }

    /** Clears the data plane only if [host] is the one attached. */
    fun detachDataPlaneHost(host: DataPlaneHost) {
        // Identity comparison, so a late detach from a replaced host cannot clear the newer one.
        if (dataPlane === host) dataPlane = null
    }

    fun currentGeneration(): Long = sessions.currentGeneration()

    fun currentState(): HostState = state

    fun isGenerationCurrent(generation: Long): Boolean = sessions.isCurrent(generation)

    fun isUiAttached(): Boolean = uiAttached

    fun isUiForeground(): Boolean = uiForeground

    /**
     * Reads the ABI lazily; a null result or a throw caches 1. Because 0 means "not read yet", a
     * core reporting 0 is asked again on each call.
     */
    fun jniAbi(): Int {
        if (jniAbi == 0) jniAbi = safe { core.jniAbiVersion() } ?: 1
        return jniAbi
    }

    // ===== Serialized lifecycle API (replies from [lifecycle]) =====

    fun connect(request: ConnectRequest, reply: (JSONObject) -> Unit) {
        // A cached reply for the same request id is replayed without touching the Core. Any new
        // result is cached, failures included, so retrying a refused connect with the same id
        // returns the same refusal.
        post {
            results.get(request.requestId)?.let { cached ->
                reply(cached)
                return@post
            }
            val result = connectLocked(request)
            results.put(request.requestId, result)
            reply(result)
        }
    }

    fun disconnect(
        requestId: String?,
        epoch: Long?,
        generation: Long?,
        reason: String = STOP_REASON_CLEAR,
        reply: (JSONObject) -> Unit,
    ) {
        post {
            results.get(requestId)?.let { cached ->
                reply(cached)
                return@post
            }
            // A request aimed at an older host instance is refused outright and not cached.
            if (epoch != null && epoch != this.epoch.id) {
                reply(CoreHostProtocol.reply(Code.STALE, "stale epoch"))
                return@post
            }
            // A stale generation stops nothing; stopped is true only when the Core confirms it is
            // stopped and no generation is current. For example, generation 3 while 4 runs replies
            // ok with stopped false.
            if (generation != null && !sessions.isCurrent(generation)) {
                val stopped = coreConfirmedStopped(null) && sessions.currentGeneration() == 0L
                reply(CoreHostProtocol.ok().put("stopped", stopped))
                return@post
            }
            // stopped says whether the Core stop was confirmed; persisted says whether the
            // snapshot change for this reason was written.
            val (stopped, persisted) = disconnectLocked(reason)
            val result =
                if (persisted) {
                    CoreHostProtocol.ok().put("stopped", stopped)
                } else {
                    CoreHostProtocol.reply(Code.INTERNAL, "session snapshot stop could not be persisted")
                }
            // Only a persisted outcome is cached, so a retry after a snapshot write failure runs
            // the stop again instead of replaying the INTERNAL error.
            if (persisted) results.put(requestId, result)
            reply(result)
        }
    }

    /** Marks an engine-ready event acknowledged when epoch and generation match. */
    fun ackEngineReady(epochId: Long, generation: Long, reply: (JSONObject) -> Unit) = post {
        // The ack must name this host's epoch and the generation of the latest engine-ready; a
        // repeated ack still replies acked true but does not publish again.
        val ready = lastEngineReady
        val acked = epochId == epoch.id && ready != null && ready.generation == generation
        if (acked && !ready.acked) {
            lastEngineReady = ready.copy(acked = true)
            publishStatus()
        }
        reply(CoreHostProtocol.ok().put("acked", acked))
    }

    /** TUN established for a generation: persists the pending snapshot (or
     * consumes the restored user-stop mark) and marks the session connected. */
    fun onTunEstablished(generation: Long) = post {
        // A TUN report for an older generation must not mark the current session connected.
        if (!sessions.isCurrent(generation)) {
            env.log('D', "Ignoring TUN established for stale generation=$generation")
            return@post
        }
        // Without this cancel the deadline would later stop a session whose tunnel is already up.
        awaitingDeadline?.cancel()
        awaitingDeadline = null
        vpnEstablished = true
        val p = pending
        // A pending entry for another generation is left untouched; only the matching one is
        // consumed.
        if (p != null && p.generation == generation) {
            descriptor = p.descriptor
            if (p.configJson != null) {
                // UI connects carry configJson, so their confirmed session becomes the durable
                // snapshot here, only after the tunnel is really up.
                val persisted = try {
                    env.saveSnapshot(
                        SessionSnapshot(
                            configJson = p.configJson,
                            hydraConfigJson = p.hydraConfigJson,
                            serverIp = p.serverIp,
                            savedAtMs = env.wallMs(),
                            descriptor = p.descriptor,
                        ),
                    )
                } catch (t: Throwable) {
                    // The tunnel is up either way, so the session still goes CONNECTED; only
                    // headless restore is blocked because no durable snapshot backs it.
                    env.log('E', "Could not persist the confirmed VPN snapshot", t)
                    blockHeadlessRestore("connect_snapshot")
                    pending = null
                    setState(HostState.CONNECTED)
                    publishStatus()
                    return@post
                }
                // restoreBlocked is lifted only when the snapshot saved and the durable block was
                // cleared; a failure on either step keeps restore and recycle refused in this
                // process.
                if (!persisted) blockHeadlessRestore("connect_snapshot")
                else if (!env.clearRestoreBlock()) {
                    env.log(
                        'E',
                        "Could not clear the durable headless-restore block after a confirmed UI connect",
                    )
                    restoreBlocked = true
                } else {
                    restoreBlocked = false
                }
            } else {
                try {
                    // Recycle and headless starts arrive here with a null configJson; passing
                    // false consumes the user-stop mark on the existing snapshot, and a FAILED
                    // result blocks restore.
                    if (env.markSnapshotUserStopped(false) ==
                        SnapshotMutationResult.FAILED
                    ) {
                        blockHeadlessRestore("restore_marker")
                    }
                } catch (t: Throwable) {
                    env.log('E', "Could not consume restored user-stop mark", t)
                    blockHeadlessRestore("restore_marker")
                }
            }
            // Consumed so a later TUN report for the same generation does not save or mark again.
            pending = null
        }
        // Reached also when no matching pending exists, for example a second TUN report after the
        // first consumed it.
        setState(HostState.CONNECTED)
        publishStatus()
    }

    fun onTunFailed(generation: Long?, reason: String) = post {
        // An explicit positive generation wins; otherwise the current generation if any, else
        // null. Example: generation 0 while generation 5 runs gives g = 5.
        val g = generation?.takeIf { it > 0 } ?: sessions.currentGeneration().takeIf { it > 0 }
        env.log('W', "VPN startup aborted ($reason), stopping Core generation=$g")
        vpnEstablished = false
        when {
            g == null -> {
                // With no generation to stop, the state falls to IDLE only when the Core confirms
                // it is stopped.
                if (state != HostState.IDLE && coreConfirmedStopped(null)) setState(HostState.IDLE)
                publishStatus()
            }
            // A failure report for an older generation changes nothing but the status.
            !sessions.isCurrent(g) -> publishStatus()
            else -> finishStopLocked(stopCoreLocked(g), "tun_failed:$reason")
        }
    }

    /** VPN permission revoked: clear the snapshot and stop the Core. */
    fun onRevoked(generation: Long?) = post {
        // The durable clear runs before the live generation is stopped.
        val persisted = clearSnapshotForStop("revoke")
        // The durable clear already ran above, so even a revocation for a stale generation leaves
        // no snapshot for headless restore.
        vpnEstablished = false
        // Zero or negative generations count as unspecified.
        val g = generation?.takeIf { it > 0 }
        if (g != null && !sessions.isCurrent(g)) {
            publishStatus(); return@post
        }
        // With no generation named and none current, only the Core's own stop confirmation is
        // checked; otherwise stopCoreLocked(null) targets the current generation.
        val stopped = if (g == null && sessions.currentGeneration() == 0L) {
            coreConfirmedStopped(null)
        } else {
            stopCoreLocked(g)
        }
        finishStopLocked(
            stopped,
            if (persisted) "revoked" else "revoke_snapshot_failed",
        )
        env.log('W', "VPN permission revoked, core stopped=$stopped")
    }

    /** VPN service destroyed: stop the matching generation unless the Core is
     * already stopped. */
    fun onServiceDestroyed(generation: Long?) = post {
        // A destroyed service with no generation named leaves a running generation alone, and so
        // does one naming an older generation.
        vpnEstablished = false
        if (generation == null && sessions.currentGeneration() > 0) { publishStatus(); return@post }
        if (generation != null && !sessions.isCurrent(generation)) { publishStatus(); return@post }
        // Nothing to stop, so only the state is reconciled; otherwise the matching or current
        // generation is stopped with reason service_destroyed.
        if (sessions.currentGeneration() == 0L && coreConfirmedStopped(null)) {
            // Already stopped; a failed teardown keeps its STOP_FAILED state.
            if (state != HostState.STOP_FAILED) setState(HostState.IDLE)
            publishStatus()
        } else {
            finishStopLocked(stopCoreLocked(generation), "service_destroyed")
        }
    }

    /**
     * Cancelling the grace timer drops a stop scheduled by an earlier finishing detach.
     */
    fun onUiAttached(foreground: Boolean) = post {
        uiAttached = true
        uiForeground = foreground
        uiGrace?.cancel()
        uiGrace = null
        publishStatus()
    }

    /**
     * Only a finishing detach clears consentPending and, during AWAITING_TUN, schedules a stop
     * after uiDeathGraceMs (15 s by default).
     */
    fun onUiDetached(finishing: Boolean) = post {
        uiAttached = false
        uiForeground = false
        if (finishing) consentPending = false
        if (finishing && state == HostState.AWAITING_TUN) {
            // Captured at scheduling so the timer can only stop this generation, never a newer
            // session started in the meantime.
            val g = sessions.currentGeneration()
            uiGrace?.cancel()
            // Any earlier grace timer is cancelled first, so only one is pending at a time.
            uiGrace = env.schedule(config.uiDeathGraceMs) {
                // A UI that reattached during the grace period cancels the stop.
                if (!uiAttached && state == HostState.AWAITING_TUN && sessions.isCurrent(g)) {
                    env.log('W', "UI died while awaiting VPN consent; stopping generation=$g")
                    stopSessionLocked(g, "ui_died_awaiting_tun", snapshot = true)
                }
            }
        }
        publishStatus()
    }

    /**
     * Updates only the flag; recycleBody reads it and refuses while the UI is in the foreground.
     */
    fun setUiForeground(foregroundVpnTraffic: Boolean) = post {
        uiForeground = foregroundVpnTraffic
        publishStatus()
    }

    /**
     * A consent dialog counts only for this epoch's current generation while it still awaits TUN;
     * anything else is STALE.
     */
    fun setConsentPending(epochId: Long, generation: Long, pending: Boolean, reply: (JSONObject) -> Unit) = post {
        if (epochId != epoch.id || !sessions.isCurrent(generation) || state != HostState.AWAITING_TUN) {
            reply(CoreHostProtocol.reply(Code.STALE, "stale consent dialog")); return@post
        }
        consentPending = pending
        reply(CoreHostProtocol.ok())
    }

    /** VPN permission result, fenced by (epoch, Core generation). */
    fun consentResult(epochId: Long, generation: Long, granted: Boolean, reply: (JSONObject) -> Unit) = post {
        // A grant only clears the pending flag; the session becomes connected later through
        // onTunEstablished. A denial stops the generation and clears the snapshot.
        if (epochId != epoch.id || !sessions.isCurrent(generation)) {
            reply(CoreHostProtocol.reply(Code.STALE, "stale consent result")); return@post
        }
        consentPending = false
        if (!granted) {
            env.log('E', "VPN permission denied (generation=$generation)")
            stopSessionLocked(generation, "consent_denied", snapshot = true)
        }
        reply(CoreHostProtocol.ok())
    }

    /** The data plane went down; the tunnel no longer counts as established
     * for the current generation or when no generation is known. */
    fun onDataPlaneDown(generation: Long?) = post {
        // Clears the flag for a null or zero generation, the current generation, or when no
        // generation is active. Example: generation 3 reported while 4 is current leaves the flag
        // unchanged.
        if (generation == null || generation == 0L || sessions.isCurrent(generation) || sessions.currentGeneration() == 0L) {
            vpnEstablished = false
        }
        publishStatus()
    }

    // ===== Synchronous queries =====

    fun hello(@Suppress("UNUSED_PARAMETER") protocol: JSONObject?): JSONObject =
        CoreHostProtocol.newMessage()
            .put("code", Code.OK.wire)
            .put("epoch", epoch.id)
            .put("pid", epoch.pid)
            .put("started_elapsed_ms", epoch.startedElapsedMs)
            .put("mode", mode)
            .put("jni_abi", jniAbi)
            .put("security", env.securityPosture())
            .put("status", statusSnapshot())

    /** The latest published status object. Any thread. */
    fun statusSnapshot(): JSONObject = JSONObject(statusRef.get().toString())

    /** Acknowledges uploaded flow keys, fenced by the host epoch and the
     * current core generation. */
    fun acknowledgeUploadedFlows(
        epochId: Long,
        generation: Long,
        keysJson: String,
        requested: Int,
        reply: (JSONObject) -> Unit,
    ) = post {
        // Generation 0 passes only while no generation is active, as flowFenceMatches requires an
        // exact match.
        if (!flowFenceMatches(epochId, generation)) {
            reply(CoreHostProtocol.reply(Code.STALE, "flow ring fence is stale"))
            return@post
        }
        // The ABI is read through jniAbi(), so the first flow request loads it if nothing has yet.
        if (jniAbi() < CoreHostProtocol.RETAINED_FLOW_JNI_ABI) {
            reply(CoreHostProtocol.reply(Code.UNSUPPORTED, "core lacks nativeAcknowledgeUploadedFlows"))
            return@post
        }
        // A throw becomes null; the count must lie in 0..requested, so requested 10 with removed
        // 12 replies INTERNAL.
        val removed = safe { core.acknowledgeUploadedFlows(keysJson) }
        if (removed == null || removed < 0 || removed > requested) {
            reply(CoreHostProtocol.reply(Code.INTERNAL, "nativeAcknowledgeUploadedFlows failed"))
            return@post
        }
        reply(
            CoreHostProtocol.ok()
                .put("epoch", epoch.id)
                .put("generation", sessions.currentGeneration())
                .put("removed", removed)
                .put("requested", requested),
        )
    }

    /**
     * Returns the largest page of retained flows that fits the reply limit, starting from
     * initialLimit rows.
     */
    fun queryPendingFlows(
        epochId: Long,
        generation: Long,
        initialLimit: Int,
        reply: (JSONObject) -> Unit,
    ) = post {
        if (!flowFenceMatches(epochId, generation)) {
            reply(CoreHostProtocol.reply(Code.STALE, "flow ring fence is stale"))
            return@post
        }
        if (jniAbi() < CoreHostProtocol.RETAINED_FLOW_JNI_ABI) {
            reply(CoreHostProtocol.reply(Code.UNSUPPORTED, "core lacks nativeQueryPendingFlows"))
            return@post
        }
        // Each oversized reply halves the row limit and queries again. Example: 256 KiB allows
        // 131072 chars; a 200000-char reply at limit 100 is 400000 bytes, so 50 is tried next.
        var limit = initialLimit
        while (true) {
            val json = safe { core.pendingFlows(limit) }
            // A null or blank result ends the loop and replies INTERNAL below.
            if (json == null || json.isBlank()) break
            val response =
                CoreHostProtocol.ok()
                    .put("epoch", epoch.id)
                    .put("generation", sessions.currentGeneration())
                    .put("value", json)
            // The reply is measured as UTF-16, two bytes per char; halve the
            // row limit until it fits.
            if (response.toString().length * 2L <= MAX_FLOW_REPLY_UTF16_BYTES) {
                reply(response)
                return@post
            }
            // At one row there is nothing left to halve, so a single oversized row is refused.
            if (limit <= 1) {
                reply(
                    CoreHostProtocol.reply(
                        Code.PAYLOAD_TOO_LARGE,
                        "a retained flow row exceeds the host reply limit",
                    ),
                )
                return@post
            }
            // maxOf keeps the limit at least 1; for example limit 3 becomes 1.
            limit = maxOf(limit / 2, 1)
        }
        reply(CoreHostProtocol.reply(Code.INTERNAL, "nativeQueryPendingFlows failed"))
    }

    /**
     * Generation may be 0 here, unlike the lane and rule-set fences, which require a positive
     * generation.
     */
    private fun flowFenceMatches(epochId: Long, generation: Long): Boolean =
        epochId == epoch.id && generation >= 0 && generation == sessions.currentGeneration()

    /** Records the start source of the newest service instance for status. */
    fun recordServiceStartSource(source: String) = post {
        // Recorded only for status; nothing else here reads it.
        serviceStartSource = source
        serviceStartCount += 1
        publishStatus()
    }

    /** Restarts the Core from the persisted snapshot in the background. */
    fun recycle(reason: String, onDone: (Boolean) -> Unit = {}) = post {
        // Runs inside the posted task, so the whole recycle, including its sleeps, occupies the
        // lifecycle executor.
        recycleBody(reason, onDone)
    }

    /** Starts the Core from [snapshot] without the UI. */
    fun restoreHeadless(snapshot: SessionSnapshot, onGeneration: (Long?) -> Unit) = post {
        // Reports the new generation, or null when the restore was refused or failed.
        restoreHeadlessBody(snapshot, onGeneration)
    }

    /**
     * Runs a lane swap, routing reload or outbound-session termination on the
     * current CONNECTED generation. Results are cached by request id and
     * replayed for a repeated request.
     */
    fun laneOperation(op: LaneSplitHost.Op, reply: (JSONObject) -> Unit) = post {
        // Guarded by respond so the catch below cannot send a second reply after a reply that
        // already went out.
        var responded = false
        // Reply at most once, even if a later step throws.
        fun respond(result: JSONObject) {
            if (responded) return
            responded = true
            reply(result)
        }
        try {
            // Replay happens before the fence check, so a retried operation still gets its
            // original result after the generation moved on.
            val cached = results.get(op.requestId)
            if (cached != null) {
                val operationName = when (op) {
                    is LaneSplitHost.Op.Swap -> "swap_outbounds"
                    is LaneSplitHost.Op.Reload -> "reload_routing"
                    is LaneSplitHost.Op.Terminate -> "terminate_outbound_sessions"
                }
                env.log(
                    'I',
                    "lane replay $operationName gen=${op.generation} " +
                        "rc=${cached.optInt("result", 0)} " +
                        "snapshot=${cached.optString("snapshot", "unchanged")} " +
                        "via=${cached.optString("via", "none")} replayed=true",
                )
                // The flag is written into the cached object itself, so later replays of the same
                // id also carry replayed true.
                cached.put("replayed", true)
                respond(cached)
                return@post
            }
            // Lane calls need this epoch and a positive generation equal to the current one.
            if (op.epoch != epoch.id ||
                op.generation <= 0 ||
                op.generation != sessions.currentGeneration()
            ) {
                respond(CoreHostProtocol.reply(Code.STALE, "lane_fence_stale").put("replayed", false))
                return@post
            }
            val lifecycleState = state
            // Lane calls run only on a connected session; other states reply BUSY with the state's
            // wire name.
            if (lifecycleState != HostState.CONNECTED) {
                respond(
                    CoreHostProtocol.reply(
                        Code.BUSY,
                        "lane_session_${lifecycleState.wire}",
                    ).put("replayed", false),
                )
                return@post
            }
            val unknownGeneration = laneUnknownGeneration
            if (op is LaneSplitHost.Op.Swap ||
                op is LaneSplitHost.Op.Reload
            ) {
                // Once a swap or reload left the lane state unknown for this generation, further
                // swaps and reloads are refused, while terminate still runs.
                if (unknownGeneration == op.generation) {
                    respond(
                        CoreHostProtocol.reply(
                            Code.BUSY,
                            "lane_state_unknown_pending_restart",
                        ).put("replayed", false),
                    )
                    return@post
                }
            }
            // Read through jniAbi(), which caches the value on first use.
            val abi = jniAbi()
            if (abi < CoreHostProtocol.LANE_SPLIT_JNI_ABI) {
                respond(
                    CoreHostProtocol.reply(
                        Code.UNSUPPORTED,
                        "lane_jni_abi_$abi",
                    ).put("replayed", false),
                )
                return@post
            }
            val rc: Int
            var via: String? = null
            if (op is LaneSplitHost.Op.Swap) {
                // A null return means the native export is missing; these early replies are not
                // cached, so a retry asks again.
                rc = core.swapOutbounds(op.request) ?: run {
                    respond(CoreHostProtocol.reply(Code.UNSUPPORTED, "lane_native_unavailable").put("replayed", false))
                    return@post
                }
            } else if (op is LaneSplitHost.Op.Terminate) {
                rc = core.terminateOutboundSessions(op.tag) ?: run {
                    respond(CoreHostProtocol.reply(Code.UNSUPPORTED, "lane_native_unavailable").put("replayed", false))
                    return@post
                }
            } else if (op is LaneSplitHost.Op.Reload) {
                // Routing documents over 16 MiB are staged to a file and
                // reloaded by path.
                val reloadBytes = op.routing.toByteArray(Charsets.UTF_8)
                // The byte size of the UTF-8 encoding decides the path, not the character count.
                if (reloadBytes.size <= CoreHostProtocol.LANE_RELOAD_JNI_INPUT_MAX_BYTES) {
                    via = "string"
                    rc = core.reloadRouting(op.routing) ?: run {
                        respond(CoreHostProtocol.reply(Code.UNSUPPORTED, "lane_native_unavailable").put("replayed", false))
                        return@post
                    }
                } else {
                    val staged =
                        safe { env.stageLaneReloadFile(reloadBytes) } ?: run {
                            respond(
                                CoreHostProtocol.reply(Code.INTERNAL, "lane_reload_stage_failed")
                                    .put("core_called", false)
                                    .put("replayed", false),
                            )
                            return@post
                        }
                    // The finally deletes the staged file whether the core call returns, returns
                    // null or throws; a failed delete is only logged.
                    rc = try {
                        core.reloadRoutingFile(staged.absolutePath) ?: run {
                            respond(CoreHostProtocol.reply(Code.UNSUPPORTED, "lane_native_unavailable").put("replayed", false))
                            return@post
                        }
                    } finally {
                        if (!staged.delete()) {
                            env.log('W', "lane reload staged file delete failed")
                        }
                    }
                    via = "file"
                }
            } else {
                // The three branches above cover every Op case, so this line is not reached.
                throw NoWhenBranchMatchedException()
            }
            // The reported generation is read again at reply time from the coordinator.
            val result = CoreHostProtocol.ok()
                .put("epoch", epoch.id)
                .put("generation", sessions.currentGeneration())
                .put("core_called", true)
                .put("result", rc)
                .put("replayed", false)
            // On a negative rc the Core's last error is attached, or JSON null when it cannot be
            // read.
            if (rc < 0) result.put("last_error", safe { core.lastError() } ?: JSONObject.NULL)
            if (op is LaneSplitHost.Op.Reload) {
                result.put("via", via)
            }
            // A reload is known applied only on rc == 0, a swap on rc >= 0;
            // terminate never changes the snapshot.
            val outcomeKnown =
                when (op) {
                    is LaneSplitHost.Op.Reload -> rc == 0
                    is LaneSplitHost.Op.Swap -> rc >= 0
                    is LaneSplitHost.Op.Terminate -> false
                }
            if (op is LaneSplitHost.Op.Swap || op is LaneSplitHost.Op.Reload) {
                // rc -1 leaves the lane state known; rc -2 or lower fences further swaps and
                // reloads on this generation.
                if (rc < -1) laneUnknownGeneration = op.generation
                result.put(
                    "snapshot",
                    if (outcomeKnown) applyLaneSnapshot(op) else "unchanged",
                )
            }
            // Same operation names as the replay log above, so both log lines can be matched.
            val operationName = when (op) {
                is LaneSplitHost.Op.Swap -> "swap_outbounds"
                is LaneSplitHost.Op.Reload -> "reload_routing"
                is LaneSplitHost.Op.Terminate -> "terminate_outbound_sessions"
            }
            env.log(
                'I',
                "lane $operationName gen=${op.generation} rc=$rc " +
                    "snapshot=${result.optString("snapshot", "unchanged")} " +
                    "via=${via ?: "none"} replayed=false",
            )
            // Only results that reached the core are cached; refusals and missing exports are
            // retried fresh.
            results.put(op.requestId, result)
            respond(result)
        } catch (t: Throwable) {
            // Any throw, including one from applyLaneSnapshot or the core call, becomes one
            // INTERNAL reply that is not cached.
            respond(CoreHostProtocol.reply(Code.INTERNAL, "lane_core_call_threw").put("replayed", false))
        }
    }

    fun ruleSetReload(
        op: LaneSplitHost.RuleSetOp,
        reply: (JSONObject) -> Unit,
    ) = post {
        // A cached reply is marked replayed and returned; a new outcome is cached only when the
        // core was called, so refusals run fresh on retry; a throw replies INTERNAL uncached.
        val terminal =
            try {
                results.get(op.requestId)?.put("replayed", true)
                    ?: ruleSetReloadLocked(op).also { outcome ->
                        if (outcome.optBoolean("core_called", false)) {
                            results.put(op.requestId, outcome)
                        }
                    }
            } catch (t: Throwable) {
                CoreHostProtocol.reply(Code.INTERNAL, "rule_set_core_call_threw")
                    .put("replayed", false)
            }
        reply(terminal)
    }

    /**
     * Builds and sends one rule-set reload after the shared refusal checks; it expects to run
     * inside a posted task.
     */
    @Throws(JSONException::class)
    private fun ruleSetReloadLocked(operation: LaneSplitHost.RuleSetOp): JSONObject {
        // Fence, session state and ABI are checked before any file lookup.
        ruleSetRefusal(operation)?.let { return it }
        // The lane-ip name selects the IP rule-set cache directory and file layout; every other
        // name uses the general rule cache.
        val laneIp = operation.name == "lane-ip"
        val request =
            when (operation) {
                is LaneSplitHost.RuleSetOp.ReloadInline ->
                    LaneRuleSetRequests.inline(operation.rules, operation.name)
                is LaneSplitHost.RuleSetOp.ReloadFile -> {
                    // Without a cache directory no file can be validated, so the reload is refused
                    // as INTERNAL.
                    val dir = (if (laneIp) env.laneIpRulesDir() else env.laneRulesDir()) ?: return CoreHostProtocol
                        .reply(Code.INTERNAL, "rule_set_cache_unavailable")
                        .put("replayed", false)
                    val file = if (laneIp) {
                        LaneIpSetFiles.fileFor(dir, operation.rawSha256)
                    } else {
                        LaneRuleSetFiles.fileFor(dir, operation.rawSha256)
                    }
                    // The caller's path must resolve to the cache file derived from the raw
                    // SHA-256; any other path, or no derivable file, is INVALID_ARGUMENT.
                    if (file == null || !samePath(File(operation.path), file)) {
                        return CoreHostProtocol.reply(Code.INVALID_ARGUMENT, "rule_set_path").put("replayed", false)
                    }
                    // The validated cache path is sent, not the caller's string.
                    LaneRuleSetRequests.file(file.absolutePath, operation.rawSha256, operation.options, operation.name)
                }
                is LaneSplitHost.RuleSetOp.Status ->
                    return CoreHostProtocol.reply(Code.INVALID_ARGUMENT, "rule_set_method").put("replayed", false)
            }
        // An oversized request is refused before the core sees it.
        if (!LaneRuleSetRequests.fits(request)) return CoreHostProtocol.reply(Code.INVALID_ARGUMENT, "rule_set_request_too_large")
            .put("replayed", false)
        // A null status means the native export is unavailable.
        val status = core.reloadRuleSet(request) ?: return CoreHostProtocol.reply(Code.UNSUPPORTED, "rule_set_native_unavailable")
            .put("replayed", false)
        val reply = CoreHostProtocol.ok()
            .put("epoch", epoch.id)
            .put("generation", sessions.currentGeneration())
            .put("core_called", true)
            .put("result", status)
            .put("replayed", false)
        // Negative status attaches the Core's last error, or JSON null when unreadable.
        if (status < 0) reply.put("last_error", safe { core.lastError() } ?: JSONObject.NULL)
        // Logs only the first 16 hex characters of the SHA-256 for file reloads.
        val body =
            if (operation is LaneSplitHost.RuleSetOp.ReloadFile) {
                "file sha16=${operation.rawSha256.take(16)}"
            } else {
                "inline"
            }
        env.log('I', "lane rule_set reload name=${operation.name} $body gen=${operation.generation} rc=$status")
        return reply
    }

    /** Asks the core to release rule-set memory when the trim level calls for it. */
    fun trimRuleSets(trimLevel: Int) {
        post {
            // The trim policy filters trim levels first; nothing reaches the core when it
            // declines.
            if (!LaneRuleSetTrimPolicy.shouldTrim(trimLevel)) return@post
            if (jniAbi < CoreHostProtocol.RULE_SET_JNI_ABI) return@post
            // A throw or null from the core ends the task silently; only a released value is
            // logged.
            val released = safe { core.ruleSetTrim() } ?: return@post
            env.log('I', "lane rule_set trim level=$trimLevel released=$released")
        }
    }

    /** Reads a rule set's status from the core, fenced by epoch, generation,
     * session state and JNI ABI. */
    @Throws(JSONException::class)
    fun ruleSetStatus(op: LaneSplitHost.RuleSetOp): JSONObject {
        // Runs on the caller's thread, not the lifecycle executor; the fence is checked before the
        // core read and again after it.
        ruleSetRefusal(op)?.let { return it }
        val value = try {
            core.ruleSetStatus(op.name)
        } catch (t: Throwable) {
            return CoreHostProtocol.reply(Code.INTERNAL, "rule_set_core_call_threw")
                .put("replayed", false)
        }
        // The second check catches a generation change during the core read and replies STALE
        // instead of returning a value from another session.
        if (!ruleSetFenceMatches(op)) {
            return CoreHostProtocol.reply(Code.STALE, "rule_set_fence_stale")
                .put("replayed", false)
        }
        return CoreHostProtocol.ok()
            .put("epoch", epoch.id)
            .put("generation", op.generation)
            .put("core_called", true)
            .put("value", value ?: JSONObject.NULL)
            .put("replayed", false)
    }

    /** Returns a refusal reply when the fence, session state or JNI ABI rules
     * out a rule-set call, else null. */
    @Throws(JSONException::class)
    private fun ruleSetRefusal(operation: LaneSplitHost.RuleSetOp): JSONObject? {
        // Order is fence, then session state, then ABI, so a stale request reports STALE even when
        // the ABI is also too old.
        if (!ruleSetFenceMatches(operation)) {
            return CoreHostProtocol.reply(Code.STALE, "rule_set_fence_stale")
                .put("replayed", false)
        }
        val lifecycleState = state
        if (lifecycleState !in RULE_SET_STATES) {
            return CoreHostProtocol.reply(
                Code.BUSY,
                "rule_set_session_${lifecycleState.wire}",
            ).put("replayed", false)
        }
        val abi = jniAbi()
        if (abi < CoreHostProtocol.RULE_SET_JNI_ABI) {
            return CoreHostProtocol.reply(Code.UNSUPPORTED, "rule_set_jni_abi_$abi")
                .put("replayed", false)
        }
        return null
    }

    /**
     * Unlike the flow fence, generation 0 never matches here.
     */
    private fun ruleSetFenceMatches(operation: LaneSplitHost.RuleSetOp): Boolean =
        operation.epoch == epoch.id &&
            operation.generation > 0L &&
            operation.generation == sessions.currentGeneration()

    /** After a successful lane swap or reload: updates the live server IP and
     * descriptor, then patches the persisted snapshot. Returns "saved",
     * "absent" or "save_failed"; a failed save blocks headless restore. */
    private fun applyLaneSnapshot(operation: LaneSplitHost.Op): String {
        // A load failure blocks headless restore and returns before any live state changes.
        val snap =
            try {
                env.loadSnapshot()
            } catch (t: Throwable) {
                blockHeadlessRestore(
                    if (operation is LaneSplitHost.Op.Reload) "lane_reload" else "lane_swap",
                )
                return "save_failed"
            }

        // Only a swap carries a server IP and descriptor fields; a reload patches the config
        // alone.
        val swap = operation as? LaneSplitHost.Op.Swap
        val nextServerIp = swap?.serverIp
        // The live state follows a swap even when no snapshot is present.
        val liveDescriptor =
            swap
                ?.takeIf { it.nodeHash != null || it.connectionSessionId != null }
                ?.let { op ->
                    (descriptor ?: snap?.descriptor)?.let { base ->
                        base.copy(
                            nodeHash = op.nodeHash ?: base.nodeHash,
                            connectionSessionId =
                                op.connectionSessionId
                                    ?: base.connectionSessionId,
                        )
                    }
                }
        // Live fields follow a swap even when no snapshot exists, and status is published only if
        // one of them changed.
        if (swap != null) {
            if (nextServerIp != null) serverIp = nextServerIp
            liveDescriptor?.let { descriptor = it }
            if (nextServerIp != null || liveDescriptor != null) publishStatus()
        }
        // With no snapshot nothing is persisted; the live changes above still stand.
        snap ?: return "absent"
        val persisted =
            runCatching {
                env.saveSnapshot(
                    snap.copy(
                        configJson = operation.config ?: snap.configJson,
                        serverIp = nextServerIp ?: snap.serverIp,
                        savedAtMs = env.wallMs(),
                        descriptor = liveDescriptor ?: snap.descriptor,
                    ),
                )
            }.getOrDefault(false)
        // Returns "saved" or "save_failed" with the reason lane_reload or lane_swap recorded by
        // blockHeadlessRestore.
        if (!persisted) {
            blockHeadlessRestore(
                if (operation is LaneSplitHost.Op.Reload) "lane_reload" else "lane_swap",
            )
        }
        return if (persisted) "saved" else "save_failed"
    }

    /** Runs a bundle command on the lifecycle executor. */
    fun bundleOp(method: String, args: JSONObject, blob: ByteArray?, reply: (JSONObject) -> Unit) {
        // The fingerprint is compared before and after the op, so only ops that change latch,
        // bundle status sequence or replay log publish status.
        post {
            val before = bundleFingerprint()
            val result = bundleOpLocked(method, args, blob)
            // Publish status only when the bundle fingerprint changed.
            if (bundleFingerprint() != before) publishStatus()
            reply(result)
        }
    }

    /** Latch state, bundle status sequence and replay log size. */
    private fun bundleFingerprint(): String =
        latch.isEngaged().toString() + "|" + bundleStatusSeq + "|" + bundle.replayLogSize()

    /**
     * Dispatches one bundle method and maps its code to a reply; it expects to run inside a posted
     * task.
     */
    private fun bundleOpLocked(method: String, args: JSONObject, blob: ByteArray?): JSONObject {
        // Releasing the latch needs neither the ABI check nor core init, so it works even when the
        // core cannot start.
        if (method == "bundle.release_latch") {
            val scope = KillSwitchLatch.ReleaseScope.fromWire(CoreHostProtocol.optStringOrNull(args, "scope"))
            val released = bundle.releaseLatch(scope, CoreHostProtocol.optStringOrNull(args, "keep_owner"))
            return CoreHostProtocol.ok()
                .put("released", released)
                .put("kill_switch_latched", latch.isEngaged())
        }
        // Every other bundle method needs JNI ABI 2 exports.
        if (jniAbi() < 2) {
            return CoreHostProtocol.reply(Code.UNSUPPORTED, "core lacks JNI ABI 2 bundle exports")
        }
        // Only mutating methods initialize the core; status and capability reads skip it.
        if (method !in READ_ONLY_BUNDLE_METHODS) {
            try {
                core.ensureInitialized()
            } catch (t: Throwable) {
                env.log('E', "bundle op $method: core init failed: ${t.message}", t)
                return CoreHostProtocol.reply(Code.CORE_START_FAILED, t.message ?: "core init failed")
            }
        }
        // A non-blank key is refused while keyInstallAllowed is false; a blank hex passes this
        // check.
        if (method == "bundle.set_session_key") {
            val hex = args.optString("hex", "")
            if (!hex.isBlank() && !env.keyInstallAllowed()) {
                env.log('W', "Session key refused: the core host is being debugged or traced")
                return CoreHostProtocol.reply(Code.INVALID_ARGUMENT, "session key refused: core host is being debugged")
            }
        }
        // -3: missing argument, -4: unknown method, -1: the call threw.
        val rc: Int? =
            try {
                // An unknown method maps to -4 and a missing required argument to -3, and
                // capability and status return 0 directly.
                when (method) {
                    "bundle.activate" ->
                        CoreHostProtocol.optStringOrNull(args, "bundle_id")?.let { bundle.activate(it) } ?: -3
                    "bundle.clear_remote_kill_switch" -> {
                        val switchId = CoreHostProtocol.optStringOrNull(args, "switch_id")
                        val sequence = CoreHostProtocol.optPositiveLong(args, "sequence")
                        if (switchId != null && sequence != null) {
                            bundle.clearRemoteKillSwitch(switchId, sequence)
                        } else {
                            -3
                        }
                    }
                    "bundle.set_session_key" -> bundle.setSessionKey(args.optString("hex", ""))
                    "bundle.load_many" -> if (blob == null) -3 else bundle.loadMany(blob)
                    "bundle.clear_kill_switch" -> bundle.clearKillSwitch()
                    "bundle.set_kill_switch" -> bundle.setKillSwitch()
                    "bundle.capability" -> 0
                    "bundle.status" -> 0
                    "bundle.set_client_identity" -> bundle.setClientIdentity(args.optString("identity_json", "{}"))
                    else -> -4
                }
            } catch (t: Throwable) {
                env.log('E', "bundle op $method threw: ${t.message}", t)
                -1
            }
        // A null rc means the bundle call itself returned null and is reported as missing exports.
        return when {
            rc == null -> CoreHostProtocol.reply(Code.UNSUPPORTED, "core lacks JNI ABI 2 bundle exports")
            rc == -3 -> CoreHostProtocol.reply(Code.INVALID_ARGUMENT, "missing argument for $method")
            rc == -4 -> CoreHostProtocol.unsupported(method)
            else -> {
                // Bundle status is read after the op and handed to observeStatus even when the
                // read returned null.
                val status = safe { core.bundleStatus() }
                bundle.observeStatus(status)
                val result = CoreHostProtocol.ok().put("rc", rc)
                // The last error is attached on a negative rc, and also when
                // clear_remote_kill_switch returns 1.
                if (rc < 0 || (method == "bundle.clear_remote_kill_switch" && rc == 1)) {
                    safe { core.lastError() }?.let { result.put("last_error", it) }
                }
                if (status != null) result.put("status_json", status)
                if (method == "bundle.capability") {
                    safe { core.bundleCapability() }?.let { result.put("capability_json", it) }
                }
                // Read-only methods never emit bundle_status messages.
                if (status != null && method !in READ_ONLY_BUNDLE_METHODS) publishBundleStatus(status)
                result
            }
        }
    }

    // ===== State machine internals (each method body is one lifecycle step) =====

    private fun post(task: () -> Unit) {
        // A throwing task is logged and swallowed so the executor keeps running; its reply
        // callback may then never be called.
        lifecycle.execute {
            try {
                task()
            } catch (t: Throwable) {
                env.log('E', "Session controller task threw: ${t.message}", t)
            }
        }
    }

    /**
     * Starts a new UI session, tearing down any existing one first; returns the reply for connect.
     */
    private fun connectLocked(request: ConnectRequest): JSONObject {
        env.log('D', "Connecting with Rust core, config length: ${request.configJson.length}")

        // In split mode, refuse to start while the kill switch is engaged; an
        // unreadable status counts as engaged.
        if (mode == "split") {
            val status = safe { core.bundleStatus() }
            bundle.observeStatus(status)
            // A null reading counts as engaged, as does the local latch. Example: reported false
            // with the latch engaged refuses with kill_switch_engaged.
            val reported = KillSwitchLatch.statusEngaged(status)
            val engaged = reported != false || latch.isEngaged()
            if (engaged) {
                // Distinguishes an unreadable status from an engaged one for the caller.
                val code = if (reported == null) "kill_switch_status_unavailable" else "kill_switch_engaged"
                lastErrorCode = code
                publishBundleStatus(status)
                publishStatus()
                return CoreHostProtocol.reply(Code.KILL_SWITCH_REFUSED, code)
                    .put("last_error", code)
            }
        }

        // Any existing session is torn down before a new Core starts.
        consentPending = false
        // Any non-IDLE state, an unconfirmed Core stop or an active generation counts as a
        // replacement.
        val replacement =
            state != HostState.IDLE ||
                !coreConfirmedStopped(null) ||
                sessions.currentGeneration() > 0
        if (replacement) {
            // The snapshot is cleared before the stop so a replaced session cannot be headlessly
            // restored; its result is checked only after the Core is down.
            val snapshotCleared = clearSnapshotForStop("replacement")
            setState(HostState.STOPPING)
            val old = sessions.currentGeneration()
            val replaceGeneration = old.takeIf { it > 0 }
            // Asks the service to stop for this epoch and the old generation, or null when none is
            // active.
            env.requestServiceStop(epoch.id, replaceGeneration)
            // An unconfirmed stop leaves STOP_FAILED and refuses the connect rather than risk two
            // Cores.
            if (!stopCoreLocked(replaceGeneration)) {
                setState(HostState.STOP_FAILED)
                lastErrorCode = Code.TEARDOWN_PENDING.wire
                publishStatus()
                return CoreHostProtocol.reply(
                    Code.TEARDOWN_PENDING,
                    "Existing Core teardown was not confirmed; refusing replacement",
                )
            }
            // Polls up to teardownPollAttempts times at pollIntervalMs; defaults give 8 × 250 ms =
            // 2 s.
            var polls = 0
            while (!coreConfirmedStopped(null) && polls < config.teardownPollAttempts) {
                env.sleepMs(config.pollIntervalMs)
                polls++
            }
            // Still not stopped after the budget: STOP_FAILED and no second Core.
            if (!coreConfirmedStopped(null)) {
                setState(HostState.STOP_FAILED)
                publishStatus()
                return CoreHostProtocol.reply(
                    Code.TEARDOWN_PENDING,
                    "Core teardown budget (2s) exhausted; refusing to start a second Core",
                )
            }
            // The old session's snapshot must be gone before a replacement starts.
            if (!snapshotCleared) {
                // The old Core is down but its snapshot remains, so the state settles at IDLE and
                // the connect is refused.
                recordStop("replacement_snapshot_failed")
                setState(HostState.IDLE)
                publishStatus()
                return CoreHostProtocol.reply(
                    Code.INTERNAL,
                    "Previous session snapshot could not be cleared",
                )
            }
            // Recorded only after both the stop and the snapshot clear succeeded.
            recordStop("replaced")
        }

        // A failed init leaves the state IDLE and replies CORE_START_FAILED with the Core's
        // diagnostics.
        try {
            core.ensureInitialized()
        } catch (t: Throwable) {
            env.log('E', "Core initialization failed, cannot connect: ${t.message}", t)
            setState(HostState.IDLE)
            publishStatus()
            return failure(Code.CORE_START_FAILED, t.message ?: "core init failed")
        }

        // STARTING covers the engine start and running poll below.
        setState(HostState.STARTING)
        // Engine-ready evidence from a previous session does not carry over.
        lastEngineReady = null
        // The replacement flag goes to the coordinator along with the new generation request.
        val generation = sessions.beginConnect(replacement)
        // On failure startEngineLocked has already stopped the Core and set IDLE, so the reply is
        // returned as is.
        val failed = startEngineLocked(generation, request.configJson, request.hydraConfigJson)
        if (failed != null) return failed

        // Set only after the engine is confirmed running, so a failed start leaves the previous
        // value cleared by the stop.
        serverIp = request.serverIp
        // A request without a descriptor gets one stamped with the current wall time.
        val desc = request.descriptor ?: SessionDescriptor(null, null, null, env.wallMs(), SessionOrigin.UI)
        // The origin is forced to UI, and the non-null configJson tells onTunEstablished to save
        // the snapshot.
        pending = Pending(generation, request.configJson, request.hydraConfigJson, request.serverIp, desc.copy(origin = SessionOrigin.UI))

        // Lets the bundle session react to the new engine before bundle status is published.
        bundle.onEngineStarted(SessionOrigin.UI)
        publishBundleStatus()

        // AWAITING_TUN holds until onTunEstablished, a stop, or the deadline armed next.
        setState(HostState.AWAITING_TUN)
        armAwaitingDeadline(generation)
        publishStatus()
        // The caller needs epoch and generation to fence later consent and disconnect calls.
        return CoreHostProtocol.ok().put("epoch", epoch.id).put("generation", generation)
    }

    /** Shared engine-start phase (connect / recycle / headless restore): hydra
     * preflight, protect-mode arming, core start, running poll. On failure the
     * core is stopped and the state IDLE; returns the failure reply.
     * On success the generation is marked connected. */
    private fun startEngineLocked(generation: Long, configJson: String, hydraConfigJson: String?): JSONObject? {
        // Starts the engine and confirms it is running; it expects to run inside a posted task.
        env.sentinelCoreStarting()
        if (!hydraConfigJson.isNullOrBlank()) {
            // A null or throwing subscribe counts as -1; any nonzero result is only logged and the
            // start continues.
            val rc = safe { core.hydraSubscribe(hydraConfigJson) } ?: -1
            if (rc != 0) env.log('W', "Hydra subscribe failed before core start: $rc")
        }
        try {
            // A failure to arm protect mode is only logged; the start continues.
            core.setVpnProtectMode(true)
        } catch (t: Throwable) {
            env.log('W', "setVpnProtectMode(true) failed: ${t.message}", t)
        }

        // A throwing start counts as rc -1 and goes down the failure path below.
        val rc =
            try {
                core.start(configJson)
            } catch (t: Throwable) {
                env.log('E', "Core start threw: ${t.message}", t)
                -1
            }
        // Non-zero start stops this generation, returns to IDLE and records start_failed.
        if (rc != 0) {
            val error = failure(Code.CORE_START_FAILED, "Rust core start() returned $rc")
            env.log('E', "Rust core start() returned $rc lastError=${error.optString("last_error")}")
            stopCoreLocked(generation)
            setState(HostState.IDLE)
            recordStop("start_failed")
            publishStatus()
            return error
        }

        // Polls up to runningPollAttempts times at pollIntervalMs; defaults give 20 × 250 ms = 5
        // s.
        var attempts = 0
        while (attempts < config.runningPollAttempts && !coreConfirmedRunning()) {
            env.sleepMs(config.pollIntervalMs)
            attempts++
        }
        // The message reports the time waited, for example 20 attempts × 250 ms = 5000ms.
        if (!coreConfirmedRunning()) {
            val error = failure(
                Code.CORE_START_FAILED,
                "Core failed to enter running state after ${attempts * config.pollIntervalMs}ms",
            )
            env.log('E', error.optString("message"))
            stopCoreLocked(generation)
            setState(HostState.IDLE)
            recordStop("not_running")
            publishStatus()
            return error
        }
        // A generation superseded during the start is stopped instead of being left running
        // unowned.
        if (!sessions.markConnected(generation)) {
            env.log('W', "Core generation $generation became stale before VPN startup; stopping it")
            stopCoreLocked(generation)
            setState(HostState.IDLE)
            publishStatus()
            return failure(Code.STALE, "generation became stale")
        }
        // Sampling starts only once the Core is confirmed running and the
        // generation is current.
        env.startSentinelSampling(generation)
        env.log(
            'I',
            "Rust core started and running (took ~${attempts * config.pollIntervalMs}ms, generation=$generation)",
        )
        // Null means success; callers then set pending, publish and arm the deadline.
        return null
    }

    /** Stops the Core for [generation]; true only when the stop is confirmed. */
    private fun stopCoreLocked(generation: Long?): Boolean {
        // A refused stop counts as success only when no generation is current and the Core reports
        // stopped; any other refusal is a duplicate or stale request and returns false.
        if (!sessions.beginStop(generation)) {
            if (sessions.currentGeneration() == 0L && coreConfirmedStopped(null)) return true
            env.log(
                'D',
                "Ignored duplicate/stale Core stop request: expected=$generation " +
                    "active=${sessions.currentGeneration()} state=${sessions.state()}",
            )
            return false
        }
        // A null generation selects the current one, or null when none is active.
        val selectedGeneration = generation ?: sessions.currentGeneration().takeIf { it > 0 }
        val stopped =
            try {
                // The stop return code is passed to the confirmation check; a throw becomes null.
                core.stop()
            } catch (t: Throwable) {
                env.log('E', "Failed to stop core: ${t.message}", t)
                null
            }
        // An unconfirmed stop marks the generation failed and leaves server IP and protect mode as
        // they are.
        if (!coreConfirmedStopped(stopped)) {
            sessions.markStopFailed(selectedGeneration)
            env.log('E', "Core stop was not confirmed: rc=$stopped lifecycle=${safe { core.lifecycleState() }} generation=$selectedGeneration")
            return false
        }
        // Sentinel bookkeeping, protect-mode reset and server IP clearing run only after a
        // confirmed stop.
        env.sentinelCoreStopped()
        selectedGeneration?.let(env::stopSentinelSampling)
        try {
            core.setVpnProtectMode(false)
        } catch (t: Throwable) {
            env.log('W', "setVpnProtectMode(false) failed: ${t.message}", t)
        }
        serverIp = null
        // Marked stopped last, after all cleanup for the generation.
        sessions.markStopped(selectedGeneration)
        return true
    }

    /**
     * Arms the single deadline for a started generation; a later call replaces the earlier timer.
     */
    private fun armAwaitingDeadline(generation: Long) {
        awaitingDeadline?.cancel()
        awaitingDeadline =
            env.schedule(config.awaitingTunDeadlineMs) {
                // A deadline for a generation that is no longer current does nothing.
                if (!sessions.isCurrent(generation)) return@schedule
                when (state) {
                    HostState.AWAITING_TUN -> {
                        // With the UI in front showing consent, the deadline re-arms for another
                        // full period, repeating until consent resolves.
                        if (uiAttached && consentPending) {
                            env.log(
                                'D',
                                "Tunnel still awaiting consent with the UI in front; extending generation=$generation",
                            )
                            armAwaitingDeadline(generation)
                            return@schedule
                        }
                        env.log(
                            'W',
                            "Tunnel not established within ${config.awaitingTunDeadlineMs}ms; stopping generation=$generation",
                        )
                        // The service is asked to stop before the Core stop, and the snapshot is
                        // cleared with reason awaiting_tun_deadline.
                        env.requestServiceStop(epoch.id, generation)
                        stopSessionLocked(generation, "awaiting_tun_deadline", snapshot = true)
                    }
                    // An internal restart that never reached CONNECTED shuts down the data-plane
                    // service and stops the generation.
                    HostState.RESTORING, HostState.RECYCLING -> {
                        env.log(
                            'W',
                            "Internal restart not established in time; stopping generation=$generation",
                        )
                        dataPlane?.shutdownService(true)
                        stopSessionLocked(generation, "internal_restart_deadline", snapshot = true)
                    }
                    else -> Unit
                }
            }
    }

    /**
     * Called by every finished stop so no timer can act on the stopped session.
     */
    private fun cancelTimers() {
        awaitingDeadline?.cancel()
        awaitingDeadline = null
        uiGrace?.cancel()
        uiGrace = null
    }

    /**
     * Returns (stopped, persisted). User and notification stops keep the snapshot but mark it
     * user-stopped; other reasons clear it.
     */
    private fun disconnectLocked(reason: String): Pair<Boolean, Boolean> {
        val persisted =
            try {
                val result =
                    if (reason == STOP_REASON_USER || reason == STOP_REASON_NOTIFICATION) {
                        env.markSnapshotUserStopped(true)
                    } else {
                        env.clearSnapshot()
                    }
                // A FAILED mutation, or a throw below, blocks headless restore and turns persisted
                // false.
                if (result == SnapshotMutationResult.FAILED) {
                    blockHeadlessRestore(reason)
                    false
                } else {
                    true
                }
            } catch (t: Throwable) {
                env.log('E', "Could not persist VPN stop reason=$reason", t)
                blockHeadlessRestore(reason)
                false
            }

        val generation = sessions.currentGeneration().takeIf { it > 0 }
        env.log('D', "Stopping Rust core (generation=$generation)...")
        // Nothing running: the session state is reset directly without asking the Core to stop.
        if (generation == null && coreConfirmedStopped(null)) {
            cancelTimers()
            pending = null
            descriptor = null
            vpnEstablished = false
            // A failed persist appends _snapshot_failed, for example user_snapshot_failed.
            recordStop(
                if (persisted) reason else "${reason}_snapshot_failed",
            )
            setState(HostState.IDLE)
            publishStatus()
            return true to persisted
        }
        // STOPPING is visible to queries while the service and Core stop.
        setState(HostState.STOPPING)
        env.requestServiceStop(epoch.id, generation)
        val stopped = stopCoreLocked(generation)
        finishStopLocked(
            stopped,
            if (persisted) reason else "${reason}_snapshot_failed",
        )
        // A failed stop leaves STOP_FAILED set by finishStopLocked.
        if (!stopped) env.log('E', "Rust core stop was not confirmed; keeping lifecycle fail-closed")
        return stopped to persisted
    }

    /** Clears the durable snapshot for a stop. On failure, blocks headless
     * restore and returns false. */
    private fun clearSnapshotForStop(reason: String): Boolean =
        try {
            // Only a FAILED result or a throw counts as failure; any other result is success.
            val clearResult = env.clearSnapshot()
            if (clearResult == SnapshotMutationResult.FAILED) {
                blockHeadlessRestore(reason)
                env.log('E', "Could not clear VPN snapshot for $reason")
                false
            } else {
                true
            }
        } catch (t: Throwable) {
            env.log('E', "Could not clear VPN snapshot for $reason", t)
            blockHeadlessRestore(reason)
            false
        }

    /** Records the stop in memory and persists it; a persistence failure is
     * only logged. */
    private fun recordStop(reason: String) {
        // The in-memory record is kept even when persistence fails.
        StopRecord(reason, env.wallMs()).also {
            lastStop = it
            if (!env.persistLastStop(it.reason, it.atMs)) {
                env.log('E', "Could not persist last-stop evidence reason=${it.reason}")
            }
        }
    }

    /** Blocks headless restore in this process and tries to persist the block
     * as a stop record. */
    private fun blockHeadlessRestore(reason: String) {
        // Set first so the process-local block holds even when persisting the durable record
        // throws.
        restoreBlocked = true
        val persisted =
            try {
                // The durable record uses the reason with _snapshot_failed appended, for example
                // lane_swap_snapshot_failed.
                env.persistLastStop("${reason}_snapshot_failed", env.wallMs())
            } catch (t: Throwable) {
                env.log('E', "Could not persist headless-restore block for $reason", t)
                false
            }
        if (!persisted) {
            env.log('E', "Headless-restore block is process-local because durable stop evidence failed for $reason")
        }
    }

    /** Stops the generation, clearing the snapshot first when [snapshot] is
     * set; a failed clear is reflected in the stop reason. */
    private fun stopSessionLocked(generation: Long, reason: String, snapshot: Boolean) {
        // With snapshot false the clear is skipped and counts as succeeded.
        val clearSucceeded = !snapshot || clearSnapshotForStop(reason)
        vpnEstablished = false
        finishStopLocked(
            stopCoreLocked(generation),
            if (clearSucceeded) reason else "${reason}_snapshot_failed",
        )
    }

    /**
     * Ends a stop attempt: a confirmed stop resets the session to IDLE and records the reason; a
     * failed one keeps pending and descriptor and enters STOP_FAILED.
     */
    private fun finishStopLocked(stopped: Boolean, reason: String) {
        cancelTimers()
        vpnEstablished = false
        if (stopped) {
            pending = null
            descriptor = null
            recordStop(reason)
            setState(HostState.IDLE)
        } else {
            setState(HostState.STOP_FAILED)
            lastErrorCode = "stop_failed"
        }
        publishStatus()
    }

    /**
     * Builds a failure reply with the Core's last error and runtime status when readable, and
     * records the code in lastErrorCode.
     */
    private fun failure(code: Code, message: String): JSONObject =
        CoreHostProtocol.reply(code, message).apply {
            safe { core.lastError() }?.let { put("last_error", it) }
            safe { core.runtimeStatus() }?.let { put("runtime_status", it) }
            lastErrorCode = code.wire
        }

    /** Stop confirmation from the stop result and the lifecycle state; without
     * a lifecycle reading, an unreadable running flag counts as running. */
    private fun coreConfirmedStopped(stopRc: Int?): Boolean {
        // With a lifecycle reading the running flag is passed as false and not read; without one,
        // an unreadable flag is passed as true.
        val lifecycle = safe { core.lifecycleState() }
        return CoreStopConfirmation.isStopped(stopRc, lifecycle, if (lifecycle == null) safe { core.isRunning() } ?: true else false)
    }

    /** Lifecycle state 2 means running; without a lifecycle reading, falls
     * back to the running flag. A JNI failure is never read as running. */
    private fun coreConfirmedRunning(): Boolean {
        val lifecycle = safe { core.lifecycleState() }
        return if (lifecycle != null) lifecycle == 2
        else safe { core.isRunning() } ?: false
    }

    /** Runs [operation], returning null if it throws. */
    private inline fun <T> safe(operation: () -> T): T? = try {
        // Catches every Throwable, including errors, and returns null.
        operation()
    } catch (t: Throwable) {
        null
    }

    private fun samePath(file: File, other: File): Boolean =
        try {
            // Canonical paths resolve links and dot segments; if resolving throws, plain absolute
            // paths are compared.
            file.canonicalPath == other.canonicalPath
        } catch (e: Exception) {
            file.absolutePath == other.absolutePath
        }

    /** Updates the state and its timestamp on change. */
    private fun setState(next: HostState) {
        // Setting the same state keeps the original timestamp, so recycleBody's second RECYCLING
        // leaves state_since_ms unchanged.
        if (state != next) {
            state = next
            stateSinceMs = env.wallMs()
        }
    }

    private fun publishStatus() {
        // Rebuilds the whole status from current fields each time; seq increases by one per
        // publish.
        seq++
        val status = CoreHostProtocol.newMessage()
            .put("type", "status")
            .put("epoch", epoch.id)
            .put("pid", epoch.pid)
            .put("seq", seq)
            .put("generation", sessions.currentGeneration())
            .put("state", state.wire)
            .put("state_since_ms", stateSinceMs)
            .put("vpn_established", vpnEstablished && state == HostState.CONNECTED)
            .put("core_lifecycle", safe { core.lifecycleState() } ?: JSONObject.NULL)
            .put("snapshot_present", env.snapshotPresent())
            .put("mode", mode)
            .put("jni_abi", jniAbi)
            .put("ui_attached", uiAttached)
            .put("ui_foreground", uiForeground)
            .put("security", env.securityPosture())
            .put(
                "bundle",
                JSONObject()
                    .put("kill_switch_engaged", latch.isEngaged())
                    .put("status_seq", bundleStatusSeq)
                    .put("replay_log_size", bundle.replayLogSize()),
            )
        // Start source and count appear only once recorded.
        serviceStartSource?.let { status.put("service_start_source", it) }
        if (serviceStartCount > 0) status.put("service_start_count", serviceStartCount)
        (descriptor ?: pending?.descriptor)?.let { status.put("descriptor", it.toJson()) }
        lastStop?.let { stop ->
            status.put(
                "last_stop",
                JSONObject()
                    .put("reason", stop.reason)
                    .put("at_ms", stop.atMs),
            )
        }
        // Remains in status after later successful operations until another failure replaces it.
        lastErrorCode?.let { status.put("last_error_code", it) }
        lastEngineReady?.let { status.put("last_engine_ready", it.toJson()) }
        // Stored before emitting, so a query prompted by the event sees this status.
        statusRef.set(status)
        events.publish(status)
    }

    /**
     * The default reads bundle status at call time; a null read emits nothing and leaves the
     * sequence unchanged.
     */
    private fun publishBundleStatus(statusJson: String? = safe { core.bundleStatus() }) {
        statusJson ?: return
        bundleStatusSeq++
        events.publish(
            CoreHostProtocol.newMessage()
                .put("type", "bundle_status")
                .put("seq", bundleStatusSeq)
                .put("status_json", statusJson),
        )
    }

    /**
     * Replaces any earlier engine-ready record, acknowledged or not, and starts with acked false.
     */
    private fun noteEngineReady(generation: Long, origin: SessionOrigin, replay: BundleSession.ReplayReport?) {
        val ready = EngineReady(generation, origin, env.wallMs(), replay)
        lastEngineReady = ready
        events.publish(
            CoreHostProtocol.newMessage()
                .put("type", "engine_ready")
                .put("epoch", epoch.id)
                .put("engine_ready", ready.toJson()),
        )
    }

    /** Background recycle: while connected with the UI in the background,
     * reads the persisted snapshot, releases the data plane, stops the old
     * generation, starts a new one from the snapshot and re-establishes the
     * data plane. Reports whether the recycle happened. */
    private fun recycleBody(detection: String, onDone: (Boolean) -> Unit) {
        // Skipped when not connected, with the UI in front, without a data plane, or with the kill
        // switch latched.
        val host = dataPlane
        if (state != HostState.CONNECTED || uiForeground || host == null || latch.isEngaged()) {
            env.log(
                'D',
                "Recycle ($detection) skipped: state=$state ui=$uiForeground host=${host != null}",
            )
            onDone(false); return
        }
        // A process-local or durable restore block refuses recycle.
        if (restoreBlocked || env.restoreBlocked()) {
            env.log('E', "Recycle ($detection) refused because snapshot persistence failed")
            onDone(false); return
        }
        // Without a persisted snapshot there is no config to restart from.
        val snap = env.loadSnapshot() ?: run {
            env.log('W', "Recycle ($detection) skipped: no persisted session")
            onDone(false); return
        }
        // Null when no generation is active, so stopCoreLocked targets the current one.
        val oldGeneration = sessions.currentGeneration().takeIf { it > 0 }
        setState(HostState.RECYCLING)
        vpnEstablished = false
        publishStatus()
        // A data plane that does not confirm release is only logged; the recycle continues.
        if (!host.detachDataPlane()) {
            env.log(
                'W',
                "Recycle: data plane release not confirmed",
            )
        }
        // If the old Core will not stop, the snapshot is cleared, the service shut down and the
        // session left STOP_FAILED.
        if (!stopCoreLocked(oldGeneration)) {
            env.log('E', "Recycle: core stop not confirmed; stopping the session")
            val snapshotCleared = clearSnapshotForStop("recycle_stop_failed")
            host.shutdownService(true)
            finishStopLocked(
                false,
                if (snapshotCleared) "recycle_stop_failed" else "recycle_stop_failed_snapshot_failed",
            )
            onDone(false)
            return
        }
        // Bounded wait for the old Core to report stopped.
        var polls = 0
        while (!coreConfirmedStopped(null) && polls < config.teardownPollAttempts) {
            env.sleepMs(config.pollIntervalMs)
            polls++
        }

        // true marks this start as a replacement of the old generation.
        val generation = sessions.beginConnect(true)
        setState(HostState.RECYCLING)
        // On a failed start startEngineLocked already stopped the Core and set IDLE; here the
        // snapshot is cleared and the service shut down.
        if (startEngineLocked(generation, snap.configJson, snap.hydraConfigJson) != null) {
            val snapshotCleared = clearSnapshotForStop("recycle_start_failed")
            host.shutdownService(true)
            if (!snapshotCleared) {
                recordStop("recycle_start_failed_snapshot_failed")
            }
            onDone(false); return
        }
        // The restarted Core uses the snapshot's server IP.
        serverIp = snap.serverIp
        // The live descriptor is preferred over the snapshot's, and the new one gets origin
        // RECYCLE and a fresh start time.
        val base = descriptor ?: snap.descriptor ?: SessionDescriptor(null, null, null, env.wallMs(), SessionOrigin.RECYCLE)
        val desc = base.copy(origin = SessionOrigin.RECYCLE, startedAtMs = env.wallMs())
        // A null configJson tells onTunEstablished to consume the user-stop mark rather than save
        // a new snapshot.
        pending = Pending(generation, null, snap.hydraConfigJson, snap.serverIp, desc)
        // Rule sets are re-applied before the bundle replay and engine-ready event.
        correctLaneRuleSetLocked(generation, SessionOrigin.RECYCLE, snap.descriptor?.laneRulesScope)
        correctLaneIpSetLocked(generation, SessionOrigin.RECYCLE, snap.descriptor?.laneRulesScope)
        val replay = bundle.onEngineStarted(SessionOrigin.RECYCLE)
        publishBundleStatus()
        // Recycle announces engine readiness immediately, unlike a UI connect, whose record is
        // only reset.
        noteEngineReady(generation, SessionOrigin.RECYCLE, replay)
        // The deadline's RECYCLING case stops the session if TUN never returns.
        armAwaitingDeadline(generation)
        publishStatus()
        env.log('I', "Recycle ($detection): generation $oldGeneration -> $generation")
        // The data plane is re-established last, once the new generation and pending bookkeeping
        // are in place.
        host.establishDataPlane(epoch.id, generation)
        onDone(true)
    }

    /** Headless restore: starts the Core from a persisted snapshot without
     * the UI, only when restore is not blocked, no generation is active and
     * the kill switch is not latched. Reports the new generation, or null. */
    private fun restoreHeadlessBody(
        snapshot: SessionSnapshot,
        onGeneration: (Long?) -> Unit,
    ) {
        // A restore block in this process or on disk refuses every headless start.
        if (restoreBlocked || env.restoreBlocked()) {
            env.log('E', "Refusing headless restore because snapshot persistence failed")
            onGeneration(null); return
        }
        // Headless restore never replaces a session; it needs IDLE and no active generation.
        if (state != HostState.IDLE || sessions.currentGeneration() > 0) {
            env.log('W', "Headless start refused: a Core generation is already active")
            onGeneration(null); return
        }
        // Asks the user to open the app instead of starting under a latched kill switch.
        if (latch.isEngaged()) {
            env.log('W', "Headless start refused: kill switch latched")
            env.notifyOpenApp("kill_switch")
            onGeneration(null); return
        }
        // An init failure reports null without changing the state.
        try {
            core.ensureInitialized()
        } catch (t: Throwable) {
            env.log('E', "Headless start: core init failed: ${t.message}", t)
            onGeneration(null); return
        }
        // RESTORING is visible during the start, and the deadline's RESTORING case covers a TUN
        // that never comes.
        setState(HostState.RESTORING)
        // false marks this start as not replacing another generation.
        val generation = sessions.beginConnect(false)
        // On failure startEngineLocked already set IDLE and recorded the stop reason.
        if (startEngineLocked(generation, snapshot.configJson, snapshot.hydraConfigJson) != null) {
            onGeneration(null); return
        }
        serverIp = snapshot.serverIp
        // Without a stored descriptor the session is dated by the snapshot's save time.
        val desc = snapshot.descriptor ?: SessionDescriptor(null, null, null, snapshot.savedAtMs, SessionOrigin.HEADLESS)
        // Origin is forced to HEADLESS, and the null configJson makes onTunEstablished consume the
        // user-stop mark.
        pending = Pending(generation, null, snapshot.hydraConfigJson, snapshot.serverIp, desc.copy(origin = SessionOrigin.HEADLESS))
        // Both rule-set corrections use the scope stored with the snapshot's descriptor.
        correctLaneRuleSetLocked(generation, SessionOrigin.HEADLESS, snapshot.descriptor?.laneRulesScope)
        correctLaneIpSetLocked(generation, SessionOrigin.HEADLESS, snapshot.descriptor?.laneRulesScope)
        val replay = bundle.onEngineStarted(SessionOrigin.HEADLESS)
        publishBundleStatus()
        noteEngineReady(generation, SessionOrigin.HEADLESS, replay)
        armAwaitingDeadline(generation)
        publishStatus()
        env.log('I', "Headless Core start succeeded (generation=$generation)")
        onGeneration(generation)
    }

    /** Re-applies the persisted lane-ip rule set to a freshly started
     *  generation, or withdraws it. Failures are only logged. */
    private fun correctLaneIpSetLocked(
        generation: Long,
        origin: SessionOrigin,
        laneRulesScope: String?,
    ) {
        try {
            // A generation replaced before the correction runs is left alone.
            if (!sessions.isCurrent(generation)) return
            val dir = env.laneIpRulesDir() ?: return
            val ref = File(dir, LaneIpSetFiles.REF_FILE)
            // Without a ref file there is no persisted lane-ip rule set to re-apply.
            if (!ref.isFile) return
            if (jniAbi() < CoreHostProtocol.RULE_SET_JNI_ABI) return
            val current =
                LaneIpSetSelfStart.coreOf(safe { core.ruleSetStatus("lane-ip") })
            // When the core has not declared lane-ip there is nothing to correct.
            if (current is LaneIpSetSelfStart.Core.Undeclared) return
            // The decision weighs the core's state, the stored ref, the time, whether the session
            // scope matches the stored one, and whether a cached file exists for a SHA-256.
            val action =
                LaneIpSetSelfStart.decide(
                    current,
                    LaneIpSetRef.load(ref),
                    env.wallMs(),
                    laneRulesScope == LaneIpSetFiles.readScope(dir),
                    { shaHex -> LaneIpSetFiles.cachedFile(dir, shaHex) != null },
                )
            if (action is LaneIpSetSelfStart.Action.None) {
                env.log('I', "lane-ip self-start origin=${origin.wire} gen=$generation none reason=${action.reason}")
                return
            }
            val request =
                when (action) {
                    is LaneIpSetSelfStart.Action.ReloadFile -> {
                        // A cache file that cannot be derived ends the correction without a core
                        // call.
                        val file = LaneIpSetFiles.fileFor(dir, action.rawSha256) ?: return
                        LaneRuleSetRequests.file(
                            file.absolutePath,
                            action.rawSha256,
                            LaneIpSetSelfStart.options(action.forceRetry),
                            "lane-ip",
                        )
                    }
                    // Withdrawal sends an empty inline rule list under the lane-ip name.
                    LaneIpSetSelfStart.Action.Withdraw ->
                        LaneRuleSetRequests.inline(JSONArray(), "lane-ip")
                }
            val identity =
                (action as? LaneIpSetSelfStart.Action.ReloadFile)
                    ?.let { "file sha16=${it.rawSha256.take(16)}" }
                    ?: "withdraw"
            // The return code is only logged; a failure here does not affect the session.
            val rc = core.reloadRuleSet(request)
            env.log('I', "lane-ip self-start origin=${origin.wire} gen=$generation $identity rc=$rc")
        } catch (t: Throwable) {
            // Only the exception class name is logged.
            env.log('W', "lane-ip self-start correction failed: ${t.javaClass.simpleName}")
        }
    }

    /** Re-applies the persisted lane-dl rule set to a freshly started
     *  generation; requests that are too large are skipped. Failures are
     *  only logged. */
    private fun correctLaneRuleSetLocked(
        generation: Long,
        origin: SessionOrigin,
        laneRulesScope: String?,
    ) {
        try {
            // Same guards as the lane-ip correction, using the lane-dl rule cache.
            if (!sessions.isCurrent(generation)) return
            val dir = env.laneRulesDir() ?: return
            val ref = File(dir, LaneRuleSetFiles.REF_FILE)
            if (!ref.isFile) return
            if (jniAbi() < CoreHostProtocol.RULE_SET_JNI_ABI) return
            // The core's lane-dl status decides whether anything is declared to correct.
            val declared = LaneRuleSetSelfStart.declaredOf(safe { core.ruleSetStatus("lane-dl") })
            if (declared is LaneRuleSetSelfStart.Declared.Undeclared) return
            val action =
                LaneRuleSetSelfStart.decide(
                    declared,
                    LaneRuleSetRef.load(ref),
                    env.wallMs(),
                    laneRulesScope == LaneRuleSetFiles.readScope(dir),
                    { shaHex -> LaneRuleSetFiles.cachedFile(dir, shaHex) != null },
                )
            if (action is LaneRuleSetSelfStart.Action.None) {
                env.log(
                    'I',
                    "lane rule_set self-start origin=${origin.wire} gen=$generation none reason=${action.reason}",
                )
                return
            }
            // Inline and file actions build different requests; a missing cache file ends the
            // correction.
            val request = when (action) {
                is LaneRuleSetSelfStart.Action.ReloadInline ->
                    LaneRuleSetRequests.inline(action.rules)
                is LaneRuleSetSelfStart.Action.ReloadFile -> {
                    val file = LaneRuleSetFiles.fileFor(dir, action.rawSha256) ?: return
                    LaneRuleSetRequests.file(
                        file.absolutePath,
                        action.rawSha256,
                        LaneRuleSetRequests.selfStartOptions(action.engineBytes, action.fallback),
                    )
                }
            }
            val identity = when (action) {
                is LaneRuleSetSelfStart.Action.ReloadFile -> "file sha16=${action.rawSha256.take(16)}"
                is LaneRuleSetSelfStart.Action.ReloadInline -> "inline"
            }
            // Unlike the lane-ip correction, an oversized request is checked and skipped here.
            if (!LaneRuleSetRequests.fits(request)) {
                env.log(
                    'W',
                    "lane rule_set self-start origin=${origin.wire} gen=$generation $identity skipped: request too large",
                )
                return
            }
            // The result is only logged; self-start corrections never change the session state.
            val rc = core.reloadRuleSet(request)
            env.log('I', "lane rule_set self-start origin=${origin.wire} gen=$generation $identity rc=$rc")
        } catch (t: Throwable) {
            env.log('W', "lane rule_set self-start correction failed: ${t.javaClass.simpleName}")
        }
    }

    companion object {
        /**
         * Caps the request-result cache shared by connect, disconnect, lane and rule-set calls.
         */
        private const val RESULT_CACHE_SIZE = 16
        /**
         * 256 KiB = 262144 bytes, so a flow reply may hold at most 131072 chars.
         */
        private const val MAX_FLOW_REPLY_UTF16_BYTES = 256 * 1024L
        /**
         * User and notification stops keep the snapshot marked user-stopped; every other reason
         * clears it.
         */
        const val STOP_REASON_USER = "user"
        const val STOP_REASON_NOTIFICATION = "notification"
        const val STOP_REASON_ACCOUNT_BOUNDARY = "account_boundary"
        /**
         * Default reason for disconnect, which clears the snapshot.
         */
        const val STOP_REASON_CLEAR = "clear"

        /** States in which rule-set calls are allowed; others are refused
         * with BUSY rule_set_session_<state>. */
        private val RULE_SET_STATES =
            setOf(
                HostState.AWAITING_TUN,
                HostState.CONNECTED,
                HostState.RESTORING,
                HostState.RECYCLING,
            )

        /** Bundle methods that run without initializing the core and do not
         * publish bundle status. */
        private val READ_ONLY_BUNDLE_METHODS = setOf("bundle.status", "bundle.capability")
    }
}
