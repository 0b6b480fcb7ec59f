package com.daltenor.app.vpnproc

import org.json.JSONObject

/**
 * Decides at service start how the core's IP set should be brought in line
 * with the persisted ref ([LaneIpSetRef]). It compares the core's reported
 * state ([Core]) with the ref itself and returns an [Action]. Presence of
 * the referenced cache file is passed in as [fileExists].
 *
 * Outcomes:
 * - core not parseable                       → nothing (undeclared)
 * - no ref or scope mismatch                 → nothing
 * - fresh desired file, not cached           → nothing
 * - core holds the desired sha               → consistent
 * - core holds the desired sha but failed    → reload with force_retry
 * - core holds another sha, is empty/pending → reload
 * - no fresh desired file                    → withdraw, unless core is empty
 */
object LaneIpSetSelfStart {
    /** What was observed of the core's live IPSet source. */
    sealed class Core {
        /** No response, or the response was not valid JSON. */
        object Undeclared : Core()

        /** Core reports a ready inline source (owns no file-sourced IPSet). */
        object Empty : Core()

        /**
         * Core exposes a file-sourced IPSet binding. Desired comparison is
         * exact string equality only.
         */
        data class FileSource(val rawSha256: String, val failed: Boolean) : Core()

        /** Core reported no usable sha and no inline source yet. */
        object Pending : Core()
    }

    sealed class Action {
        /** Re-issue the desired ref; [forceRetry] true for failed loads. */
        data class ReloadFile(val rawSha256: String, val forceRetry: Boolean) : Action()

        /** Remove any inherited IP set. */
        object Withdraw : Action()

        /** Nothing to do, for the given [reason]. */
        data class None(val reason: String) : Action()
    }

    /** Project the core's state response → Core (pure, no runtime dependencies). */
    fun coreOf(statusResponse: String?): Core {
        // A null response maps to Undeclared, so decide() stops before the ref is even consulted.
        if (statusResponse == null) return Core.Undeclared
        val root = try { JSONObject(statusResponse) } catch (e: Exception) { return Core.Undeclared }
        // opt() with a String cast gives null for a missing or non-string state, so such a state
        // matches neither "ready" nor "failed".
        val state = root.opt("state") as? String
        val source = root.opt("source") as? String
        // A ready inline source is Empty even if a sha is also reported.
        if (state == "ready" && source == "inline") return Core.Empty
        // A valid target_sha wins over current_sha; without either, an inline
        // source counts as empty and anything else as pending.
        val targetSha = root.opt("target_sha") as? String
        val currentSha = root.opt("current_sha") as? String
        val loaded = when {
            // Only 64 lowercase hex characters count; an invalid target_sha falls through to
            // current_sha rather than rejecting the response.
            targetSha != null && LaneRuleSetFiles.isSha256Hex(targetSha) -> targetSha
            currentSha != null && LaneRuleSetFiles.isSha256Hex(currentSha) -> currentSha
            source == "inline" -> return Core.Empty
            else -> return Core.Pending
        }
        // Only the exact state "failed" marks a failed load; a missing or any other state counts
        // as not failed.
        return Core.FileSource(loaded, state == "failed")
    }

    /**
     * @param ref the persisted ref (null when unavailable).
     * @param fileExists whether the cached file for `desired.rawSha256`
     *   still exists.
     */
    fun decide(
        core: Core,
        ref: LaneIpSetRef?,
        nowMillis: Long,
        sourceIsRemote: Boolean = true,
        fileExists: (String) -> Boolean
    ): Action {
        // Undeclared is checked before the ref, so an unreadable core never leads to a Withdraw.
        if (core == Core.Undeclared) return Action.None("undeclared")
        if (ref == null) return Action.None("ref_unavailable")
        // A non-remote source does nothing, even when the core holds a file-sourced set.
        if (!sourceIsRemote) return Action.None("scope_mismatch")
        // A ref confirmed more than a day ago is treated as stale.
        val fresh = nowMillis - ref.confirmedAt <= LaneRuleSetSelfStart.CONFIRMATION_MAX_AGE_MS
        // Example: confirmedAt = now − 86_400_000 is still fresh, because the limit is inclusive;
        // one more millisecond makes desired null and leads to the withdraw branch. A future
        // confirmedAt gives a negative age and counts as fresh.
        val desired = ref.desired?.takeIf { fresh }
        if (desired != null) {
            // Without the cached file nothing is reloaded or withdrawn, so the core keeps what it
            // has.
            if (!fileExists(desired.rawSha256)) return Action.None("desired_not_cached")
            // Pending, Empty, or a FileSource with another sha leaves this null and leads to a
            // plain reload.
            val consistentLoad = (core as? Core.FileSource)
                ?.takeIf { it.rawSha256 == desired.rawSha256 }
            // A matching sha whose load failed is retried in force mode.
            if (consistentLoad?.failed != true) {
                return if (consistentLoad != null) Action.None("consistent")
                else Action.ReloadFile(desired.rawSha256, forceRetry = false)
            }
            return Action.ReloadFile(desired.rawSha256, forceRetry = true)
        }
        // No fresh desired file: clear the inherited set unless the core is
        // already empty.
        return if (core == Core.Empty) Action.None("consistent") else Action.Withdraw
    }

    /** Request options; sets force_retry when asked. */
    fun options(forceRetry: Boolean): JSONObject {
        val options = JSONObject()
        // Without a forced retry the key is left out entirely rather than set to false.
        if (forceRetry) options.put("force_retry", true)
        return options
    }
}
