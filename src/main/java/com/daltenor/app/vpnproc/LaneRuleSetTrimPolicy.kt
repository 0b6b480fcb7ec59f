package com.daltenor.app.vpnproc

import android.content.ComponentCallbacks2

/** Which memory-trim levels ask the core to release rule-set memory. */
object LaneRuleSetTrimPolicy {
    /** Memory pressure levels only; UI_HIDDEN says nothing about memory. */
    @Suppress("DEPRECATION")
    fun shouldTrim(level: Int): Boolean =
        level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
}
