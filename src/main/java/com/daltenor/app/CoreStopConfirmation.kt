package com.daltenor.app

/** Whether the native core has really stopped. */
object CoreStopConfirmation {
    /** Lifecycle value of a stopped core (also what a core with no library loaded reads). */
    const val LIFECYCLE_STOPPED = 0

    /**
     * A lifecycle reading decides alone; without one the core counts as stopped when it is not
     * running and its stop call did not fail.
     */
    fun isStopped(stopRc: Int?, lifecycle: Int?, running: Boolean): Boolean =
        if (lifecycle != null) lifecycle == LIFECYCLE_STOPPED else !running && (stopRc ?: 0) >= 0
}
