package com.daltenor.app.vpnproc

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure decision core for the lane rule-set self-start: compares the rule set the running config
 * declares with the granted [LaneRuleSetRef] and picks the reload (if any) to perform.
 *
 * No I/O and no clock dependency: the current time (`nowMs`) and the cache lookup (`fileExists`)
 * are injected by the caller.
 */
object LaneRuleSetSelfStart {
    /** A confirmation older than this at decision time no longer selects the desired file. */
    const val CONFIRMATION_MAX_AGE_MS = 24L * 60 * 60 * 1000

    sealed class Action {
        data class None(val reason: String) : Action()
        data class ReloadFile(
            val rawSha256: String,
            val engineBytes: Long,
            val fallback: JSONArray,
        ) : Action()
        data class ReloadInline(val rules: JSONArray) : Action()
    }

    sealed class Declared {
        data class File(val rawSha256: String) : Declared()
        object Inline : Declared()
        object Undeclared : Declared()
    }

    fun declaredOf(configText: String?): Declared {
        if (configText == null) return Declared.Undeclared
        val lane = try { JSONObject(configText) } catch (_: Exception) { return Declared.Undeclared }
        if (lane.opt("source") == "inline") return Declared.Inline
        // target_sha wins over current_sha; a missing or non-hex value makes the config count as
        // inline, never as undeclared.
        val sha = (lane.opt("target_sha") as? String) ?: (lane.opt("current_sha") as? String)
        if (sha != null && LaneRuleSetFiles.isSha256Hex(sha)) return Declared.File(sha)
        return Declared.Inline
    }

    fun decide(
        declared: Declared,
        grantedRef: LaneRuleSetRef?,
        nowMs: Long,
        scopeMatch: Boolean = true,
        fileExists: (String) -> Boolean,
    ): Action {
        if (declared is Declared.Undeclared) return Action.None("undeclared")
        if (grantedRef == null) return Action.None("ref_unavailable")
        if (!scopeMatch) return Action.None("scope_mismatch")
        // Strictly greater than 24 h, so a confirmation at 0 still counts at nowMs 86_400_000 and
        // expires one millisecond later.
        val expired = nowMs - grantedRef.confirmedAt > CONFIRMATION_MAX_AGE_MS
        val desiredFile = grantedRef.desiredFile
        val desiredSha: String? = if (desiredFile == null || grantedRef.withdrawn || expired) {
            null
        } else if (fileExists(desiredFile.rawSha256)) {
            desiredFile.rawSha256
        } else if (declared is Declared.File && !fileExists(declared.rawSha256)) {
            null
        } else {
            return Action.None("desired_not_cached")
        }
        val desired = when {
            desiredSha != null -> Declared.File(desiredSha)
            // With no usable desired file, an inline config already matches and needs no reload.
            declared is Declared.Inline -> return Action.None("consistent")
            else -> Declared.Inline
        }
        if (desired == declared) return Action.None("consistent")
        // Both reload kinds need inline rules to fall back on, so without them no reload is
        // chosen.
        val fallback = grantedRef.inlineRulesForCore()
            ?: return Action.None("inline_rules_unavailable")
        // desiredFile is non-null here, because desiredSha is only set from the desiredFile
        // branch.
        return when (desired) {
            is Declared.File -> Action.ReloadFile(desired.rawSha256, desiredFile!!.engineBytes, fallback)
            else -> Action.ReloadInline(fallback)
        }
    }
}
