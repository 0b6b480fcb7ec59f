package com.daltenor.app.vpnproc

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure builders for rule-set start requests. No clock, no io: the caller
 * supplies `options`. This object only checks the request size, never its
 * content.
 */
object LaneRuleSetRequests {
    /**
     * The 65_536-byte limit is measured on the finished request in UTF-8, so multi-byte path or
     * rule text counts per byte. The builders never apply it themselves; only fits() checks it.
     */
    private const val MAX_REQUEST_BYTES = 65_536

    /**
     * Request for a file source given by {path, raw_sha256}.
     */
    fun file(
        path: String,
        rawSha256: String,
        options: JSONObject,
        name: String = "lane-dl"
    ): String = JSONObject()
        .put("name", name)
        .put("source", JSONObject().put(
            "file", JSONObject().put("path", path).put("raw_sha256", rawSha256)
        ))
        .put("options", options)
        .toString()

    /**
     * Request for an inline source carrying the given rules.
     */
    fun inline(rules: JSONArray, name: String = "lane-dl"): String = JSONObject()
        .put("name", name)
        .put("source", JSONObject().put("inline", JSONObject().put("rules", rules)))
        .toString()

    /**
     * Self-start options: the engine byte count and the fallback rules.
     */
    fun selfStartOptions(engineBytes: Long, fallback: JSONArray): JSONObject = JSONObject()
        .put("engine_bytes", engineBytes)
        .put("fallback", fallback)

    /** True if the request is at most 64 KiB in UTF-8. */
    fun fits(request: String): Boolean =
        request.toByteArray(Charsets.UTF_8).size <= MAX_REQUEST_BYTES
}
