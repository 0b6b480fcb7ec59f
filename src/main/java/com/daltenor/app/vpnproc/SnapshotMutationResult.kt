package com.daltenor.app.vpnproc

/** Outcome of a durable snapshot change. */
enum class SnapshotMutationResult {
    /** The change is on disk. */
    APPLIED,

    /** There was no snapshot to change. */
    ABSENT,

    /** The change could not be made durable. */
    FAILED,
}
