package com.daltenor.app.vpnproc

/** The persisted session a headless restore or a recycle starts from. */
data class SessionSnapshot(
    val configJson: String,
    val hydraConfigJson: String?,
    val serverIp: String?,
    val savedAtMs: Long,
    val descriptor: SessionDescriptor?,
    val userStopped: Boolean = false,
)
