/*
 * Carries a session's node hash, route mode, connection id, start time, origin and lane rules
 * scope, and converts it to and from JSON with snake_case keys. toJson leaves out null fields.
 * fromJson reads missing keys, JSON null and empty strings back as null, so nulls survive a round
 * trip.
 */
package com.daltenor.app.vpnproc

import org.json.JSONObject

/**
 * 会话描述符，可与 JSON 互转。
 *
 * @property nodeHash 当前会话所用节点的哈希；null=无。
 * @property connectionSessionId 连接会话 id；null=无。
 */
data class SessionDescriptor(
    val nodeHash: String?,
    val routeMode: String?,
    val connectionSessionId: String?,
    val startedAtMs: Long,
    val origin: SessionOrigin,
    /** 本会话 lanes 规则集的 scope（32 位小写 hex）；null=无，缺键或格式不符时也读为 null。 */
    val laneRulesScope: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        if (nodeHash != null) put("node_hash", nodeHash)
        if (routeMode != null) put("route_mode", routeMode)
        if (connectionSessionId != null) put("connection_session_id", connectionSessionId)
        put("started_at_ms", startedAtMs)
        // Written as the enum's wire string, which fromJson maps back through
        // SessionOrigin.fromWire.
        put("origin", origin.wire)
        if (laneRulesScope != null) put("lane_rules_scope", laneRulesScope)
    }

    companion object {
        /** scope 形状：32 位小写 hex。 */
        private val LANE_RULES_SCOPE = Regex("^[0-9a-f]{32}$")

        /**
         * The has/isNull check makes a JSON null read as null rather than as text. takeIf then
         * turns an empty string into null too.
         */
        private fun JSONObject.optStr(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

        /**
         * null→null。started_at_ms 缺失或非正时用 fallbackStartedAtMs；缺 origin 或未知值归 UI。
         */
        fun fromJson(obj: JSONObject?, fallbackStartedAtMs: Long): SessionDescriptor? {
            if (obj == null) return null
            // A missing key yields the fallback, and a non-positive value is replaced by it. For
            // example, {"started_at_ms":0} with fallback 1000 gives 1000. The fallback itself is
            // never checked.
            val startedAtMs = obj.optLong("started_at_ms", fallbackStartedAtMs).takeIf { it > 0L }
                ?: fallbackStartedAtMs
            return SessionDescriptor(
                nodeHash = obj.optStr("node_hash"),
                routeMode = obj.optStr("route_mode"),
                connectionSessionId = obj.optStr("connection_session_id"),
                startedAtMs = startedAtMs,
                origin = SessionOrigin.fromWire(obj.optStr("origin")),
                // 格式不符的 scope 归 null
                laneRulesScope = obj.optStr("lane_rules_scope")?.takeIf { LANE_RULES_SCOPE.matches(it) },
            )
        }
    }
}
