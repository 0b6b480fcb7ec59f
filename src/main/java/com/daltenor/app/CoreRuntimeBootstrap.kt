/*
 * Copies two geo data files, rd.bin and rs.bin, from the APK assets into the app's files
 * directory, then loads and starts the Rust core that is given that directory.
 * ensureCoreInitialized is the entry point and runs prepareGeoFiles first. That step deletes
 * leftover temp files and copies an asset only when the existing file differs from it in size or
 * SHA-256. resolveAssetSpec finds the asset, and each copy goes to a per-process temp file that
 * replaces the target only after it is verified. Two volatile flags, set under the object's
 * monitor, make each step skip once it has succeeded; geo preparation also holds a lock file.
 */
package com.daltenor.app

import android.content.Context
import com.jalvirix.app.RustCore
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

object CoreRuntimeBootstrap {
    private const val TAG = "JalviRix"
    // Rust 崩溃日志目录名
    const val RUST_CRASH_DIR_NAME = "nfx_crash"
    /**
     * Written only inside the synchronized ensureCoreInitialized; volatile lets isCoreInitialized
     * read it without taking the lock.
     */
    @Volatile
    private var coreInitialized = false
    /**
     * Stays false after a failed or partial preparation, so a later prepareGeoFiles call tries
     * again.
     */
    @Volatile
    private var isGeoDataReady = false

    /**
     * Describes the asset actually found: its path in the APK plus its byte count and lowercase
     * hex SHA-256, both computed at runtime by hashStream rather than fixed in code.
     */
    data class AssetSpec(val assetName: String, val sizeBytes: Long, val sha256Hex: String)

    /**
     * resolveAssetSpec tries these in order and uses the first path that opens, so a bare "rd.bin"
     * asset wins over "assets/bin/rd.bin".
     */
    internal fun geoAssetCandidates(targetName: String): List<String> = listOf(
        targetName,
        "assets/bin/$targetName",
        "flutter_assets/assets/bin/$targetName",
    )

    fun isCoreInitialized(): Boolean = coreInitialized

    /**
     * Removes leftovers of interrupted copies: for "rd.bin" it deletes "rd.bin.tmp" and any
     * "rd.bin.<x>.tmp" such as "rd.bin.4321.tmp", the pid form copyAssetToFile writes. Directories
     * are skipped, and a null listing does nothing.
     */
    internal fun deleteStaleGeoTempFiles(targetDir: File, targetName: String) {
        val exactTmpName = "$targetName.tmp"
        val pidTmpPrefix = "$targetName."
        targetDir.listFiles()?.forEach { file ->
            val pidTmpName = file.name.startsWith(pidTmpPrefix) && file.name.endsWith(".tmp")
            if (!file.isFile) return@forEach
            if (file.name == exactTmpName || pidTmpName) {
                file.delete()
            }
        }
    }

    @Synchronized
    fun prepareGeoFiles(context: Context) {
        // Fast path that skips the lock file; prepareGeoFilesLocked checks the flag again because
        // it can change while this caller waits for the lock.
        if (isGeoDataReady) return
        ProcessFileLock.withLock(File(context.filesDir, "geo_assets.lock")) {
            prepareGeoFilesLocked(context)
        }
    }

    private fun prepareGeoFilesLocked(context: Context) {
        if (isGeoDataReady) return
        // Errors are logged, not thrown, so ensureCoreInitialized still goes on to start the core
        // when geo files are missing.
        try {
            val geoDatDir = context.filesDir.absolutePath
            val targetDir = File(geoDatDir)
            deleteStaleGeoTempFiles(targetDir, "rd.bin")
            deleteStaleGeoTempFiles(targetDir, "rs.bin")

            // Both copies run even if the first fails, so one missing asset does not stop the
            // other file being refreshed.
            val rdReady = copyAssetToFile(
                context = context,
                name = "rd.bin",
                dir = geoDatDir,
                candidates = geoAssetCandidates("rd.bin"),
            )
            val rsReady = copyAssetToFile(
                context = context,
                name = "rs.bin",
                dir = geoDatDir,
                candidates = geoAssetCandidates("rs.bin"),
            )

            isGeoDataReady = rdReady && rsReady
            if (isGeoDataReady) {
                NativeDebugLogBridge.d(TAG, "Geo files ready")
            } else {
                NativeDebugLogBridge.w(TAG, "Geo files missing, routing rules may degrade")
            }
        } catch (e: Exception) {
            NativeDebugLogBridge.w(TAG, "Geo files prepare failed: ${e.message}", e)
        }
    }

    @Synchronized
    fun ensureCoreInitialized(context: Context) {
        // Because the flag is set only at the very end, any exception below leaves it false and
        // the next call retries the whole sequence.
        if (coreInitialized) return
        val geoDatDir = context.filesDir.absolutePath

        if (!isGeoDataReady) {
            prepareGeoFiles(context)
        }

        val loaded = RustCore.loadLibrary()
        if (!loaded) {
            throw RuntimeException("Failed to load Rust core library (libnfxcore.so)")
        }

        // 注册 Rust 崩溃日志落盘目录，在 init 之前调用。目录不存在就 mkdirs
        val crashDir = File(context.filesDir, RUST_CRASH_DIR_NAME)
        // If the directory neither exists nor can be created, no crash directory is registered and
        // init still proceeds.
        if (crashDir.isDirectory || crashDir.mkdirs()) {
            RustCore.setCrashDir(crashDir.absolutePath)
        }

        // The core receives filesDir, where rd.bin and rs.bin were copied; any nonzero result
        // aborts startup with an exception.
        val initResult = RustCore.init(geoDatDir)
        if (initResult != 0) {
            throw RuntimeException("Rust core init failed: $initResult")
        }

        // debuggable APK 启用 Rust 文件日志, 写到 <datDir>/logs/nfxcore.log
        val isDebuggable = (context.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable) {
            RustCore.setFileLogEnabled(true)
            NativeDebugLogBridge.i(TAG, "Core file logging enabled -> $geoDatDir/logs/nfxcore.log")
        }

        NativeDebugLogBridge.i(TAG, "Rust core initialized: datDir=$geoDatDir")
        coreInitialized = true
    }

    /**
     * Returns true when target holds a verified copy of the asset. An existing file matching in
     * size and hash is kept untouched; otherwise the asset is written to "<name>.<pid>.tmp",
     * re-hashed, and renamed over the target only if both size and hash match, so a partial write
     * never replaces the target. Each failure path after the temp file is named deletes it and
     * returns false.
     */
    private fun copyAssetToFile(
        context: Context,
        name: String,
        dir: String,
        candidates: List<String>,
    ): Boolean {
        val target = File(dir, name)
        val assetSpec = resolveAssetSpec(context, candidates)
        if (assetSpec == null) {
            NativeDebugLogBridge.w(TAG, "Could not resolve asset source for $name")
            return false
        }
        if (target.exists()) {
            val size = target.length()
            // A read failure gives null, which never equals the expected hex, so the file is
            // re-copied.
            val sha = try {
                target.inputStream().use { input -> hashStream(input).second }
            } catch (_: Throwable) {
                null
            }
            if (size == assetSpec.sizeBytes && sha == assetSpec.sha256Hex) {
                NativeDebugLogBridge.d(TAG, "$name already exists ($size bytes, hash ok)")
                return true
            }
            val reason = when {
                size != assetSpec.sizeBytes -> "size mismatch ($size vs ${assetSpec.sizeBytes})"
                sha == null -> "hash read failed"
                else -> "hash mismatch"
            }
            NativeDebugLogBridge.w(TAG, "$name exists but is invalid ($reason), re-copying")
        }

        val tmp = File(dir, "$name.${android.os.Process.myPid()}.tmp")
        return try {
            // Clears a temp file left by an earlier run that had the same pid, before writing.
            tmp.delete()
            context.assets.open(assetSpec.assetName).use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            val written = tmp.length()
            val sha = tmp.inputStream().use { input -> hashStream(input).second }
            if (written == assetSpec.sizeBytes && sha == assetSpec.sha256Hex) {
                if (!replaceByRename(tmp, target)) {
                    NativeDebugLogBridge.w(TAG, "Failed to rename tmp to $name")
                    tmp.delete()
                    return false
                }
                NativeDebugLogBridge.d(
                    TAG,
                    "Copied ${assetSpec.assetName} to $name ($written bytes, hash ok)",
                )
                true
            } else {
                NativeDebugLogBridge.w(
                    TAG,
                    "Copied ${assetSpec.assetName} but validation failed " +
                        "(size=$written/${assetSpec.sizeBytes}, hashOk=${sha == assetSpec.sha256Hex})",
                )
                tmp.delete()
                false
            }
        } catch (e: Exception) {
            tmp.delete()
            NativeDebugLogBridge.w(TAG, "Could not copy $name from asset ${assetSpec.assetName}")
            false
        }
    }

    /**
     * Hashes each candidate in full; an open or read error moves on to the next one, and null
     * means none could be read.
     */
    private fun resolveAssetSpec(context: Context, candidates: List<String>): AssetSpec? {
        candidates.forEach { candidate ->
            try {
                context.assets.open(candidate).use { input ->
                    val result = hashStream(input)
                    // Returning from inside use still closes the stream, since use is inline and
                    // closes it in a finally block.
                    return AssetSpec(candidate, result.first, result.second)
                }
            } catch (_: Exception) {
                // try next candidate
            }
        }
        return null
    }

    /**
     * Reads until end of stream, counting bytes and feeding the same chunks to SHA-256; returns
     * the byte count and a 64-character lowercase hex digest.
     */
    private fun hashStream(input: InputStream): Pair<Long, String> {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var totalBytes = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            totalBytes += read.toLong()
        }
        return totalBytes to digest.digest().toHexString()
    }

    /**
     * Each byte becomes two hex digits, high nibble first: byte -85 masks to 171, 171 ushr 4 = 10
     * gives 'a' and 171 and 15 = 11 gives 'b', so "ab".
     */
    private fun ByteArray.toHexString(): String {
        val hex = CharArray(size * 2)
        val alphabet = "0123456789abcdef".toCharArray()
        for (i in indices) {
            // Masking with 0xFF turns the signed byte into 0..255 so the shifted value is a valid
            // alphabet index.
            val value = this[i].toInt() and 0xFF
            hex[i * 2] = alphabet[value ushr 4]
            hex[i * 2 + 1] = alphabet[value and 0x0F]
        }
        return String(hex)
    }

    /**
     * On API 26 and up, Files.move replaces the target atomically and returns false on IOException
     * without falling back; on older versions the result of File.renameTo is returned.
     */
    private fun replaceByRename(tmp: File, target: File): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return try {
                java.nio.file.Files.move(
                    tmp.toPath(),
                    target.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                )
                true
            } catch (_: java.io.IOException) {
                false
            }
        }

        return tmp.renameTo(target)
    }
}
