/*
 * Turns ref.json into a LaneRuleSetRef, rejecting the whole file on any schema mismatch. load and
 * parse bound the input size, then decode walks every section, throwing Invalid through nested
 * helpers; both entry points turn any exception into null. Only the desired file, the withdrawn
 * flag, confirmed_at and the inline rules are kept. applied, lkg, version, flap and hot_reload are
 * checked for shape and then dropped. inlineRulesForCore applies a second, tighter bound before
 * rules reach the core.
 */
package com.daltenor.app.vpnproc

import com.daltenor.app.corehost.CoreHostProtocol
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Parsed lane-dl rule-set ref (ref.json) used by service self-start. */
class LaneRuleSetRef(
    val desiredFile: FileRef?,
    val withdrawn: Boolean,
    val confirmedAt: Long,
    val inlineRules: JSONArray
) {
    data class FileRef(
        val generation: Long,
        val rawSha256: String,
        val sha256: String,
        val engineBytes: Long
    )

    /** The inline rules, or null when there are too many or they exceed 64 KiB. */
    fun inlineRulesForCore(): JSONArray? {
        if (inlineRules.length() > LaneRuleSetFiles.MAX_INLINE_RULES) return null
        /**
         * Size is measured on the compact JSON text in UTF-8 bytes, so non-ASCII domains count
         * more than one byte per character.
         */
        if (inlineRules.toString().toByteArray(Charsets.UTF_8).size > CoreHostProtocol.RULE_SET_JNI_INPUT_MAX_BYTES) return null
        return inlineRules
    }

    companion object {
        const val SCHEMA_VERSION = 1L

        fun load(file: File): LaneRuleSetRef? = try {
            // Checking the length before reading avoids loading an oversized file; parse checks
            // the bound again in UTF-8 bytes because it can also be called directly with text.
            if (!file.isFile || file.length() > LaneRuleSetFiles.MAX_REF_BYTES) null
            else parse(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }

        fun parse(text: String): LaneRuleSetRef? {
            // The size check runs before any JSON parsing, so oversized text is rejected without
            // building a JSONObject.
            if (text.toByteArray(Charsets.UTF_8).size > LaneRuleSetFiles.MAX_REF_BYTES) return null
            return try {
                decode(JSONObject(text))
            } catch (e: Exception) {
                null
            }
        }

        class Invalid : Exception()

        private fun decode(root: JSONObject): LaneRuleSetRef {
            fun bool(json: JSONObject, key: String): Boolean =
                (json.opt(key) as? Boolean) ?: throw Invalid()

            fun longValue(json: JSONObject, key: String): Long =
                integral(json.opt(key)) ?: throw Invalid()

            fun obj(value: Any?): JSONObject = value as? JSONObject ?: throw Invalid()

            /**
             * An "embedded" ref must carry a valid digest but yields null, meaning no cached file.
             * A "rule_set" ref yields a FileRef. Any other kind, or a missing kind, throws.
             */
            fun ref(json: JSONObject): FileRef? {
                return when (json.opt("kind")) {
                    "embedded" -> {
                        val digest = json.opt("digest") as? String ?: throw Invalid()
                        if (!LaneRuleSetFiles.isSha256Hex(digest)) throw Invalid()
                        null
                    }
                    "rule_set" -> {
                        val generation = longValue(json, "generation")
                        val engineBytes = longValue(json, "engine_bytes")
                        val rawSha256 = json.opt("raw_sha256") as? String
                        val sha256 = json.opt("sha256") as? String
                        // Bounds: generation must be at least 1 and engine_bytes at least 0. For
                        // example, generation 0 or engine_bytes -1 rejects the whole ref.
                        if (generation < 1 || engineBytes < 0 ||
                            rawSha256 == null || sha256 == null ||
                            !LaneRuleSetFiles.isSha256Hex(rawSha256) ||
                            !LaneRuleSetFiles.isSha256Hex(sha256)
                        ) {
                            throw Invalid()
                        }
                        FileRef(generation, rawSha256, sha256, engineBytes)
                    }
                    else -> throw Invalid()
                }
            }

            /**
             * Validates one inline rule without building anything. An empty ports array passes,
             * but each port entry must be an integral number.
             */
            fun rule(value: Any?) {
                val json = obj(value)
                val domain = json.opt("domain") as? String
                val matchKind = json.opt("match_kind")
                val ports = json.opt("ports") as? JSONArray
                if (domain == null ||
                    (matchKind != "exact" && matchKind != "suffix" && matchKind != "regex") ||
                    ports == null
                ) {
                    throw Invalid()
                }
                for (index in 0 until ports.length()) {
                    if (integral(ports.opt(index)) == null) throw Invalid()
                }
            }

            /**
             * The version must be an integral 1; a non-integral number such as 1.5, or a string,
             * fails in integral and is rejected.
             */
            if (longValue(root, "v") != SCHEMA_VERSION) throw Invalid()
            val desired = obj(root.opt("desired"))
            val desiredFile = ref(desired)
            val withdrawn = if (desired.has("withdrawn")) bool(desired, "withdrawn") else false
            /**
             * A withdrawn desired state may not also name a rule_set file, though a withdrawn
             * embedded ref is accepted.
             */
            if (withdrawn && desiredFile != null) throw Invalid()
            if (desired.has("withdrawn_at") && !desired.isNull("withdrawn_at")) {
                longValue(desired, "withdrawn_at")
            }
            /**
             * The applied and lkg keys must both be present but may hold JSON null.
             */
            if (!root.has("applied")) throw Invalid()
            if (!root.isNull("applied")) {
                val applied = obj(root.opt("applied"))
                if (applied.has("reason") && !applied.isNull("reason")) {
                    val reason = applied.opt("reason")
                    if (reason != "shed" && reason != "fallback_failed") throw Invalid()
                }
                ref(applied)
                longValue(applied, "ready_at")
            }
            if (!root.has("lkg")) throw Invalid()
            if (!root.isNull("lkg")) {
                val lkg = obj(root.opt("lkg"))
                // Unlike applied, lkg must point at a rule_set file; an embedded lkg is rejected.
                if (ref(lkg) == null) throw Invalid()
                longValue(lkg, "ready_at")
            }
            if (root.has("version") && !root.isNull("version") && root.opt("version") !is String) {
                throw Invalid()
            }
            val inlineRules = root.opt("inline_rules") as? JSONArray ?: throw Invalid()
            for (index in 0 until inlineRules.length()) rule(inlineRules.opt(index))
            val flap = obj(root.opt("flap"))
            val reentries = flap.opt("reentries") as? JSONArray ?: throw Invalid()
            for (index in 0 until reentries.length()) {
                if (integral(reentries.opt(index)) == null) throw Invalid()
            }
            val confirmedAt = longValue(root, "confirmed_at")
            bool(root, "hot_reload")
            return LaneRuleSetRef(desiredFile, withdrawn, confirmedAt, inlineRules)
        }

        /**
         * Only boxed integer types map to Long, so Double, String and null values yield null,
         * which callers treat as invalid.
         */
        private fun integral(value: Any?): Long? = when (value) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
    }
}
