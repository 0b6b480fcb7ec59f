package com.daltenor.app.vpnproc

import com.daltenor.app.ProcessFileLock
import com.daltenor.app.corehost.PayloadPipe
import org.json.JSONObject
import java.io.File

/**
 * The kill-switch latch: a marker file whose existence means the switch is
 * engaged.
 *
 * Engage and release hold ONE shared advisory lock file next to the
 * marker: their read-decide-write is a single atomic unit. The `.lock`
 * sibling is never deleted.
 *
 * The marker records which side closed the switch — `remote` (a managed
 * policy) or `host_local` (the host itself) — and optionally the
 * credential digest that engaged it. A marker with a missing or unknown
 * source reads as `remote`.
 *
 * @param enabled false makes the latch inert: an engage records nothing
 *   and [isEngaged] is always false.
 */
class KillSwitchLatch(
    private val file: File,
    private val enabled: Boolean = true,
) {
    /** The origin of an engage; on-disk `source` keys. */
    enum class Source(val wire: String) {
        /** Engaged under a managed policy. */
        REMOTE("remote"),

        /** Engaged by the host itself; a [ReleaseScope.REMOTE] release never clears it. */
        HOST_LOCAL("host_local"),
    }

    /** How far a release may clear the switch. */
    enum class ReleaseScope(val wire: String) {
        /** Only a `remote` marker may be cleared. */
        REMOTE("remote"),

        /** Any marker may be cleared. */
        ANY("any"),
        ;

        companion object {
            /** Tolerant: any unknown wire value is the narrower `remote`. */
            fun fromWire(value: String?): ReleaseScope =
                if (value == ANY.wire) ANY else REMOTE
        }
    }

    /** An on-disk marker: its [source] plus the creating credential [owner]. */
    data class Marker(val source: Source, val owner: String?)

    /**
     * The lock path comes from the marker name, so every latch on the same marker file shares one
     * lock.
     */
    private val lockFile = File(file.parentFile, "${file.name}.lock")

    @Synchronized
    fun isEngaged(): Boolean = enabled && file.isFile

    @Synchronized
    fun engage(atMs: Long, source: Source = Source.HOST_LOCAL, owner: String? = null) {
        if (!enabled) return
        ProcessFileLock.withLock(lockFile) {
            // A host-local marker is never overwritten, and a re-engage with
            // the same source (and owner, when given) needs no new record.
            val existing = read()
            // An existing remote marker is rewritten by a host-local engage, which takes it over,
            // or by a remote engage with a different owner. A host-local marker is kept as it is.
            if (existing != null && (
                    existing.source == Source.HOST_LOCAL ||
                        (existing.source == source && (owner == null || existing.owner == owner))
                    )
            ) return@withLock
            val body = JSONObject()
                .put("engaged", true)
                .put("at_ms", atMs)
                .put("source", source.wire)
            if (owner != null) body.put("owner", owner)
            val serialized = body.toString()
            try {
                file.parentFile?.mkdirs()
                // Write-then-rename: the bytes land on a same-directory temp
                // file and then move over the marker in one rename, so an
                // interrupted write never leaves a truncated marker.
                val temp = File(file.parentFile, "${file.name}.tmp")
                temp.writeText(serialized)
                if (!temp.renameTo(file)) {
                    // The rename failed: fall back to a direct write.
                    temp.delete()
                    // This direct write is not atomic, so an interruption here can leave a partial
                    // marker. `read` still treats that as engaged.
                    file.writeText(serialized)
                }
            } catch (_: Exception) {
                // Write failures never propagate to the caller.
            }
        }
    }

    /**
     * Applies an observed status: an engaged status engages the latch with
     * the status's source and [owner]; a disengaged one releases it within
     * [clearScope] when [mayRelease]. A status that says nothing about the
     * switch changes nothing.
     */
    fun observe(
        statusJson: String?,
        mayRelease: Boolean,
        atMs: Long,
        clearScope: ReleaseScope = ReleaseScope.ANY,
        owner: String? = null,
    ) {
        // Only engage and release take the lock. Parsing the status happens outside it.
        val engaged = statusEngaged(statusJson)
        if (engaged == true) {
            engage(atMs, statusSource(statusJson), owner)
            return
        }
        // A null result, meaning the status says nothing, never releases, and neither does a false
        // result without `mayRelease`.
        if (mayRelease && engaged == false) {
            // No owner is passed here, so the owner check in `release` never stops this path.
            release(clearScope)
        }
    }

    /** The recorded engage origin, or null when no marker exists. */
    @Synchronized
    fun source(): Source? = read()?.source

    /** The credential that engaged the switch, or null when absent/unowned. */
    @Synchronized
    fun owner(): String? = read()?.owner

    /**
     * Clears the marker. [scope] narrows what may be cleared: a host-local
     * marker opens only to [ReleaseScope.ANY]. A marker engaged by a
     * different credential than [owner] is not cleared; a marker without
     * an owner, or a release without one, is. Returns whether no marker
     * remains.
     */
    @Synchronized
    fun release(scope: ReleaseScope = ReleaseScope.ANY, owner: String? = null): Boolean =
        ProcessFileLock.withLock(lockFile) {
            val marker = read() ?: return@withLock true
            // False means the marker remains: a remote-scope release cannot clear a host-local
            // switch.
            if (scope == ReleaseScope.REMOTE && marker.source == Source.HOST_LOCAL) return@withLock false
            // A switch engaged by a different credential is not this one's to clear.
            if (owner != null && marker.owner != null && marker.owner != owner) return@withLock false
            try {
                file.delete()
            } catch (_: Exception) {
            }
            // Reports the file's actual state afterwards, so a delete that silently fails returns
            // false.
            !file.isFile
        }

    private fun read(): Marker? {
        if (!file.isFile) return null
        // An unparseable marker still counts as engaged.
        val json = try {
            JSONObject(file.readText())
        } catch (_: Exception) {
            // An empty object reads as source remote with no owner.
            JSONObject()
        }
        // A missing or unknown `source` reads as remote.
        val source = if (json.optString("source", "") == Source.HOST_LOCAL.wire) Source.HOST_LOCAL else Source.REMOTE
        // An empty or missing owner is treated as unowned, which any release may clear.
        val owner = json.optString("owner", "").ifEmpty { null }
        return Marker(source, owner)
    }

    companion object {
        /**
         * The `kill_switch_engaged` value of [statusJson] — null when
         * absent, blank, or unparseable, so a status that says nothing
         * about the switch can never move it.
         */
        fun statusEngaged(statusJson: String?): Boolean? {
            if (statusJson.isNullOrBlank()) return null
            return try {
                val json = JSONObject(statusJson)
                if (!json.has("kill_switch_engaged")) return null
                // A present value that is neither a boolean nor a "true"/"false" string reads as
                // false, which counts as disengaged.
                json.optBoolean("kill_switch_engaged")
            } catch (_: Exception) {
                null
            }
        }

        /**
         * The source an engage from [statusJson] should carry: REMOTE when
         * the status carries a `kill_switch_policy` object, else HOST_LOCAL
         * (also for an unparseable status).
         */
        fun statusSource(statusJson: String?): Source = try {
            // A null status becomes empty text, which fails to parse and falls through to
            // HOST_LOCAL.
            val json = JSONObject(statusJson ?: "")
            if (json.opt("kill_switch_policy") is JSONObject) Source.REMOTE else Source.HOST_LOCAL
        } catch (_: Exception) {
            Source.HOST_LOCAL
        }

        /**
         * The credential owner of [credentialJson]: the SHA-256 hex of
         * `<airport_id>\0<auth_account_hash>` (both trimmed), or null when
         * either is empty or the JSON is absent or unparseable.
         */
        fun ownerOf(credentialJson: String?): String? {
            val json = try {
                JSONObject(credentialJson ?: return null)
            } catch (_: Exception) {
                return null
            }
            val airportId = json.optString("airport_id", "").trim()
            val accountHash = json.optString("auth_account_hash", "").trim()
            if (airportId.isEmpty() || accountHash.isEmpty()) return null
            // The NUL separator keeps pairs apart: ("ab", "c") and ("a", "bc") hash differently.
            return PayloadPipe.sha256Hex("$airportId\u0000$accountHash".toByteArray(Charsets.UTF_8))
        }
    }
}
