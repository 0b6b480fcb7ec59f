package com.daltenor.app.vpnproc

import android.net.NetworkCapabilities

/**
 * 网络变更 → 是否回收底层连接的**纯**决策器，只依据“默认网络 id + 传输类型”判断，无 Android 框架依赖。
 *
 * 核心语义：
 * - **同 id → 不回收**，并清掉 id 不同的挂起候选。
 * - **不同 id 且传输类型不同**（如 wifi↔蜂窝）→ 候选：debounce 到期后由 [shouldFire] 判定。
 * - **不同 id 且传输类型相同** → **不回收**，只更新基线。
 * - **最小间隔 + 滑动窗口封顶**：限频回收风暴。
 */
class RecyclePolicy(
    private val debounceMs: Long = 2_000L,
    private val minIntervalMs: Long = 5_000L,
    private val maxPerWindow: Int = 6,
    private val windowMs: Long = 600_000L,
) {
    data class NetworkKey(val id: String, val transport: String)

    private var baseline: NetworkKey? = null
    private var pending: NetworkKey? = null
    private var pendingDueMs: Long = 0L
    private val history = ArrayDeque<Long>()

    /**
     * 喂入一次默认网络事件，返回需要做回收判定的到期时刻（毫秒）：非 null=到期后调用 [shouldFire]；
     * null=不回收、无需排期（无网络 / 基线未定 / 同 id / 同传输换 id）。
     */
    @Synchronized
    fun onNetwork(key: NetworkKey?, nowMs: Long): Long? {
        if (key == null) return null // 无默认网络：不动基线、不回收
        val base = baseline
        if (base == null) {
            baseline = key // 首个网络：建基线，不回收
            return null
        }
        if (key.id == base.id) {
            // Returning to the baseline network drops any candidate for a different network, so a
            // wifi↔cellular flap that settles back within the debounce never fires.
            pending = pending?.takeIf { it.id == key.id }
            return null // 同底层网络：不回收
        }
        if (key.transport == base.transport) {
            // 切到同传输的新网络：只更新基线，不回收。
            baseline = key
            pending = null
            return null
        }
        // 传输类型变化：debounce，到期后再判定。
        pending = key
        // A newer transport change replaces the candidate and restarts the debounce: events at
        // 1000 and 1500 ms give a due time of 3500 ms with the defaults.
        pendingDueMs = nowMs + debounceMs
        return pendingDueMs
    }

    /** 同步新基线（null 时保留原基线），并清除挂起候选。 */
    @Synchronized
    fun rebase(key: NetworkKey?) {
        if (key != null) baseline = key
        pending = null
    }

    /** 窗口内已计入的回收次数。 */
    @Synchronized
    fun rebuildsInWindow(nowMs: Long): Int =
        history.count { nowMs - it <= windowMs }

    /**
     * 判断 nowMs 时是否执行挂起的回收；true 时耗掉该候选并计入限频窗口。
     * 顺序：无候选 → 未到 deadline → 窗口过期清理 → 最小间隔 → 窗内封顶（超顶：
     * 丢弃本候选并把基线前移到候选网络）。
     */
    @Synchronized
    fun shouldFire(nowMs: Long): Boolean {
        val p = pending ?: return false
        if (nowMs < pendingDueMs) return false
        // Evict timestamps older than windowMs so the cap below counts only recent recycles.
        while (history.isNotEmpty() && nowMs - history.first() > windowMs) {
            history.removeFirst()
        }
        // Too soon after the last recycle: the candidate stays pending and no new due time is
        // returned, so the caller must call again. E.g. last at 10000, now 13000 is under 5000 ms.
        if (history.lastOrNull()?.let { nowMs - it < minIntervalMs } == true) return false
        if (history.size >= maxPerWindow) {
            baseline = p // 超顶：丢弃本候选并前移基线
            pending = null
            return false
        }
        history.addLast(nowMs)
        baseline = p
        pending = null
        return true
    }

    /** When a pending candidate may next fire: its due time, but not within the minimum interval; null without one. */
    @Synchronized
    fun pendingRetryMs(): Long? =
        pending?.let { history.lastOrNull()?.plus(minIntervalMs)?.coerceAtLeast(pendingDueMs) ?: pendingDueMs }

    companion object {
        /** 传输类型粗分：wifi / cellular / ethernet，其它归 other，无能力信息为 unknown。 */
        fun transportOf(capabilities: NetworkCapabilities?): String = when {
            capabilities == null -> "unknown"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
