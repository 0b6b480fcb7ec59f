package com.daltenor.app.vpnproc

import org.json.JSONObject
import java.io.File

/**
 * A parsed `ref.json`: the manifest that points at the digest-keyed
 * `lane-ip-<raw>.lip` sets. Carries only the DESIRED set and the
 * confirmation time, plus strict validation of the APPLIED side, so a
 * structurally unknown document is treated like an absent one. All
 * integer fields decode at `long` width. Parsing is total: corrupt bytes
 * yield null.
 */
class LaneIpSetRef(
    /** The current document's set, or null for a withdrawal. */
    val desired: IpSet?,

    /** When this document was confirmed. */
    val confirmedAt: Long,
) {
    data class IpSet(
        val rawSha256: String,
        val gzSha256: String,
        val rawBytes: Long,
        val v4: Long,
        val v6: Long,
    )

    companion object {
        const val SCHEMA_VERSION = 1L

        /**
         * Only an internal signal; `parse` turns it into null, so it never reaches callers.
         */
        class Invalid : Exception()

        /** Parses [text], or null for anything not exactly this schema. */
        fun parse(text: String): LaneIpSetRef? {
            /**
             * The limit counts UTF-8 bytes, not characters, to match the file-size check in
             * `load`.
             */
            if (text.toByteArray(Charsets.UTF_8).size > LaneIpSetFiles.MAX_REF_BYTES) return null
            return try {
                decode(JSONObject(text))
            } catch (_: Exception) {
                null
            }
        }

        private fun decode(json: JSONObject): LaneIpSetRef {
            // A missing or non-integer `v` also throws here, so unversioned documents are
            // rejected.
            if (readLong(json, "v") != SCHEMA_VERSION) throw Invalid()
            val desiredJson = json.opt("desired") as? JSONObject ?: throw Invalid()
            val desired = ipSet(desiredJson)
            // A set `withdrawn_at` is only valid on a withdrawn (`none`)
            // desired set; its value is only type-checked.
            if (desiredJson.has("withdrawn_at") && !desiredJson.isNull("withdrawn_at")) {
                if (desired != null) throw Invalid()
                // Called only for its type check: a non-integer `withdrawn_at` rejects the
                // document.
                readLong(desiredJson, "withdrawn_at")
            }
            // `applied` must be present; an explicit null means
            // unacknowledged, anything else must be a valid set with a
            // `ready_at`.
            if (!json.has("applied")) throw Invalid()
            if (!json.isNull("applied")) {
                val applied = json.opt("applied") as? JSONObject ?: throw Invalid()
                // The applied set is validated and then dropped; only the desired set is kept.
                ipSet(applied)
                readLong(applied, "ready_at")
            }
            // `version`, when present and not null, must be a String.
            if (json.has("version") && !json.isNull("version") && json.opt("version") !is String) throw Invalid()
            // `confirmed_at` is required and is read only after every other check has passed.
            return LaneIpSetRef(desired, readLong(json, "confirmed_at"))
        }

        private fun ipSet(json: JSONObject): IpSet? {
            val kind = json.opt("kind")
            if (kind == "none") return null
            if (kind != "ip_set") throw Invalid()
            val raw = json.opt("raw_sha256") as? String
            val gz = json.opt("gz_sha256") as? String
            val rawBytes = readLong(json, "raw_bytes")
            val v4 = readLong(json, "v4")
            val v6 = readLong(json, "v6")
            if (raw == null || gz == null) throw Invalid()
            if (!LaneRuleSetFiles.isSha256Hex(raw) || !LaneRuleSetFiles.isSha256Hex(gz)) throw Invalid()
            // Each count is at most 5120 here, so the size arithmetic below cannot overflow.
            if (v4 < 0L || v6 < 0L || v4 + v6 > LaneIpSetFiles.MAX_RANGES) throw Invalid()
            // The declared size must equal the exact layout. Example: v4 = 2 and v6 = 1 give 16 +
            // 2 × 8 + 1 × 32 = 64 bytes.
            if (rawBytes != LaneIpSetFiles.HEADER_BYTES + v4 * LaneIpSetFiles.V4_RANGE_BYTES + v6 * LaneIpSetFiles.V6_RANGE_BYTES)
                throw Invalid()
            return IpSet(raw, gz, rawBytes, v4, v6)
        }

        /**
         * JSON integers at any width. Fractional and text forms are
         * rejected, not coerced.
         */
        private fun readLong(json: JSONObject, key: String): Long = when (val value = json.opt(key)) {
            is Int, is Long, is Short, is Byte -> (value as Number).toLong()
            else -> throw Invalid()
        }

        /** Reads [file], or null when it is absent, oversized, or invalid. */
        fun load(file: File): LaneIpSetRef? {
            return try {
                // The on-disk length is checked in bytes before reading; `parse` checks again on
                // the decoded text.
                if (!file.isFile || file.length() > LaneIpSetFiles.MAX_REF_BYTES) {
                    null
                } else {
                    parse(file.readText(Charsets.UTF_8))
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
