package com.daltenor.app.vpnproc

/** Identity of one core-host instance: a nonzero [id], its process and start time. */
data class HostEpoch(val id: Long, val pid: Int, val startedElapsedMs: Long)
