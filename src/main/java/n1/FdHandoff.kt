/*
 * Passes a file descriptor to native code and runs cleanup on it unless start returns 0. The
 * shared instance serializes handoffs through the synchronized method.
 */
package n1

/**
 * Hands a raw fd to the native side. Until [handoff]'s start call reports success the fd still
 * belongs to the caller's side, so every other outcome runs the cleanup that gives it up.
 */
class FdHandoff {
    /**
     * Runs [ensureLoaded], then [start] with [fd]. A non-zero result or a throw (rethrown) runs
     * [cleanup] on the fd, so it is never left open and unowned.
     */
    @Synchronized
    fun handoff(fd: Int, ensureLoaded: () -> Unit, start: (Int) -> Int, cleanup: (Int) -> Unit): Int {
        var taken = false
        try {
            ensureLoaded()
            val rc = start(fd)
            // Only exactly 0 transfers ownership; for example, rc 1 or -1 still runs cleanup.
            taken = rc == 0
            return rc
        } finally {
            if (!taken) {
                // A throw from cleanup is swallowed, so it cannot replace the returned code or the
                // original exception.
                try {
                    cleanup(fd)
                } catch (_: Throwable) {
                }
            }
        }
    }

    companion object {
        val shared = FdHandoff()
    }
}
