/*
 * Tracks one Core session at a time as a generation number plus a lifecycle state, all under the
 * object's monitor so callers on different threads see the two together. beginConnect issues the
 * next generation, and the mark and stop calls act only on that generation; null in the stop calls
 * means whatever is current. A normal run is beginConnect, markConnected, beginStop, then
 * markStopped or markStopFailed.
 */
package com.daltenor.app

/**
 * Core generations: each Core start gets a new, larger generation, and only the current one may
 * be stopped or marked, so a stale generation's completion never touches a newer Core.
 */
class CoreSessionCoordinator {
    enum class State { IDLE, STARTING, CONNECTED, STOPPING, STOP_FAILED }

    /**
     * Only ever grows, so generations are never reused: connect gives 1, a stop resets current to
     * 0, and the next connect gives 2.
     */
    private var nextGeneration = 0L
    private var current = 0L
    private var state = State.IDLE
    /** Whether the current generation replaced an earlier session; reported with [state]. */
    private var replacement = false

    /** The current generation, 0 when none. */
    @Synchronized
    fun currentGeneration(): Long = current

    /**
     * Generation 0 never counts as current, even while an idle coordinator's current is also 0.
     */
    @Synchronized
    fun isCurrent(generation: Long): Boolean = generation > 0 && generation == current

    /** Starts a new generation, which supersedes any current one. */
    @Synchronized
    fun beginConnect(replacement: Boolean): Long {
        // No stop is needed first: moving current makes a later markConnected or beginStop for the
        // old generation return false.
        current = ++nextGeneration
        state = State.STARTING
        this.replacement = replacement
        return current
    }

    /** The Core of [generation] is running; false when it is no longer current. */
    @Synchronized
    fun markConnected(generation: Long): Boolean {
        if (!isCurrent(generation)) return false
        state = State.CONNECTED
        return true
    }

    /**
     * Claims the stop of [generation] (null: whatever is current). False for a stale generation
     * or a stop already under way.
     */
    @Synchronized
    fun beginStop(generation: Long?): Boolean {
        if (generation != null && !isCurrent(generation)) return false
        // A second claim is refused while a stop is under way; after STOP_FAILED a new beginStop
        // may retry.
        if (state == State.STOPPING) return false
        state = State.STOPPING
        return true
    }

    /** The claimed stop was not confirmed: the generation stays current, fail-closed. */
    @Synchronized
    fun markStopFailed(generation: Long?) {
        if (generation == null || generation == current) state = State.STOP_FAILED
    }

    @Synchronized
    fun markStopped(generation: Long?) {
        // A stale generation is ignored; null resets whatever is current. The replacement flag
        // stays set, but state() ignores it once current is 0.
        if (generation != null && generation != current) return
        current = 0L
        state = State.IDLE
    }

    /**
     * For example "CONNECTED(replacement)" while a replacing session runs, and plain "IDLE" after
     * a stop.
     */
    @Synchronized
    fun state(): String = if (current > 0 && replacement) "$state(replacement)" else state.toString()
}
