/*
 * Serialises a block across threads and processes sharing a lock file. A per-path ReentrantLock
 * orders threads in this process, then an exclusive file lock on the same path orders processes.
 * Both are released in reverse order in finally.
 */
package com.daltenor.app

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

object ProcessFileLock {
    private val inProcess = ConcurrentHashMap<String, ReentrantLock>()

    fun <T> withLock(lockFile: File, block: () -> T): T {
        val path = lockFile.absolutePath
        // Keyed by absolute path so that different File objects naming the same file share one
        // mutex; entries are never removed.
        val mutex = inProcess.getOrPut(path) { ReentrantLock() }
        mutex.lock()
        var file: RandomAccessFile? = null
        var fileLock: FileLock? = null
        try {
            try {
                lockFile.parentFile?.mkdirs()
                file = RandomAccessFile(lockFile, "rw")
                // If creating or locking the file throws, the block still runs, guarded only by
                // the in-process mutex.
                fileLock = file.channel.lock()
            } catch (_: Exception) {
            }
            return block()
        } finally {
            try {
                fileLock?.release()
            } catch (_: Exception) {
            }
            try {
                file?.close()
            } catch (_: Exception) {
            }
            mutex.unlock()
        }
    }
}
