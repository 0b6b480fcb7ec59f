package com.daltenor.app

/** One recorded exit of an earlier process of this app, as the OS reported it. */
data class PreviousProcessExit(
    val timestampMs: Long,
    val reasonCode: Int,
    val status: Int,
    val importance: Int,
    val pssKb: Long,
    val pid: Int,
    val processName: String?,
)
