/*
 * Holds the epoch and generation of the data plane the VPN service owns, under the object's
 * monitor. acceptStart classifies a start command against both the controller's active pair and
 * the owned pair, and records the pair when it is taken. acceptStop checks a stop against the
 * owned pair. generationForDestroy returns the owned generation and clears ownership, after which
 * the next start counts as START again.
 */
package com.daltenor.app

/**
 * Which start and stop commands belong to the VPN service: a start is taken only for the
 * controller's active epoch and generation, and the service then owns that generation's data
 * plane until it is destroyed.
 */
class VpnServiceGenerationGuard {
    enum class StartDecision {
        /** No data plane is owned yet: start one for this generation. */
        START,

        /** The generation already owned: nothing new to start. */
        DUPLICATE,

        /** A newer generation than the owned one: replace the data plane. */
        REPLACE_DATA_PLANE,

        /** Not the controller's active generation. */
        REJECT,
    }

    private var ownedEpoch = 0L
    private var ownedGeneration = 0L

    @Synchronized
    fun acceptStart(epoch: Long, generation: Long, activeEpoch: Long, activeGeneration: Long): StartDecision {
        // All four checks must pass: a nonzero epoch equal to the active one, and a positive
        // generation equal to the active one. For example, start (2,5) while (2,6) is active is
        // rejected.
        if (epoch == 0L || epoch != activeEpoch || generation <= 0L || generation != activeGeneration) {
            return StartDecision.REJECT
        }
        // The same pair again, for example (2,5) while owning (2,5), changes nothing.
        if (epoch == ownedEpoch && generation == ownedGeneration) return StartDecision.DUPLICATE
        // Any owned generation makes a taken start a replacement. Owning (2,5), a start for active
        // (2,6) returns REPLACE_DATA_PLANE and ownership moves to (2,6).
        val decision = if (ownedGeneration > 0L) StartDecision.REPLACE_DATA_PLANE else StartDecision.START
        ownedEpoch = epoch
        ownedGeneration = generation
        return decision
    }

    /** A stop for this service's epoch, naming no generation (0) or the owned one. */
    @Synchronized
    fun acceptStop(epoch: Long, generation: Long): Boolean =
        (ownedEpoch == 0L || epoch == ownedEpoch) && (generation == 0L || generation == ownedGeneration)

    @Synchronized
    fun ownedEpoch(): Long = ownedEpoch

    /** The owned generation, 0 when none. */
    @Synchronized
    fun ownedGeneration(): Long = ownedGeneration

    /** The owned generation for the service's destroy report (null when none); ownership ends. */
    @Synchronized
    fun generationForDestroy(): Long? {
        val generation = ownedGeneration.takeIf { it > 0L }
        ownedEpoch = 0L
        ownedGeneration = 0L
        return generation
    }
}
