/*
 * Exposes native Android capabilities to the Flutter side through three channels: media volume and
 * window brightness, wake lock and keep-screen-on, storage directories, package info, APK install,
 * gallery save, file share/open and text file picking. Every incoming call goes through one of
 * three dispatchers that switch on the method name. Two flows outlive a single call: the gallery
 * save waiting on a permission prompt and the file picker waiting on an activity result. Their
 * callbacks are parked in fields and answered from onRequestPermissionsResult, onActivityResult or
 * onDestroy. Separately, writeStageFile records startup milestones (boot, onCreate_ok, first
 * frame, uncaught exceptions) as small text files plus a rolling index.
 */
package com.lannolix.dsx_movie_tv

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.android.i_2
import io.flutter.embedding.engine.a_2
import y5.j_2
import y5.k_2
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * dsx-movie TV 端 MainActivity。
 *
 * 提供安装、文件操作、亮度音量、保存相册、分享、文件选择、wake lock 等原生能力，
 * 并通过 channel `dsx_movie_tv/stage` 接收 Dart 端「第一帧已生成」阶段标记，写入独立于
 * onCreate_ok 的 `first_frame_ok.txt`。
 */
class MainActivity : i_2() {

    /**
     * Channel name for the general dispatcher handleNativeCall; the Dart side must use the same
     * string.
     */
    private val nativeChannel = "dsx/native"
    private val wakeChannel = "dsx_movie_tv/wake"
    /**
     * TV 专用阶段通道：仅响应 firstFrame 一个方法。
     */
    private val stageChannel = "dsx_movie_tv/stage"
    /**
     * Holds the lock that acquireWakeLock created or reused. Non-null does not mean held:
     * releaseWakeLock sets it back to null, and isHeld is checked on every path.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Path and media kind of a save that is waiting for the storage permission prompt; valid only
     * while pendingSaveResult is non-null, and reset to ""/false whenever that is cleared.
     */
    private var pendingSavePath: String = ""
    private var pendingSaveIsVideo: Boolean = false

    /**
     * 等待存储权限结果的 saveToGallery 调用的 Result 回调。
     */
    private var pendingSaveResult: k_2.d_2? = null

    /**
     * Callback of the single outstanding pickTextFile request. While it is non-null, new pick
     * calls get BUSY. It is cleared in onActivityResult, onDestroy or on launch failure.
     */
    private var pendingPickResult: k_2.d_2? = null

    /**
     * 在 super.onCreate 之前写入 `boot.txt`（时间戳 + epoch）作为启动锚点，
     * 之后写入 [buildStageReport] 生成的 `onCreate_ok.txt`。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // boot.txt and the crash handler come before super.onCreate, so a crash inside
        // super.onCreate still leaves the boot anchor and an uncaught_*.txt file behind.
        writeStageFile("boot.txt", "=== boot ===\nts=${timestamp()}\nepoch_ms=${System.currentTimeMillis()}\n")
        installCrashHandler()
        super.onCreate(savedInstanceState)
        // onCreate_ok 标记在 super.onCreate 之后写入；报告生成失败时写入 "unknown"
        val report = try { buildStageReport() } catch (_: Throwable) { null }
        // ifEmpty maps an empty report to null, so both a thrown exception and an empty string
        // produce the literal "unknown".
        writeStageFile("onCreate_ok.txt", report?.ifEmpty { null } ?: "unknown")
    }

    private fun buildStageReport(): String {
        // Every field below is wrapped on its own in runCatching plus ifEmpty, so one failing or
        // blank probe only turns its own line into "unknown" instead of dropping the whole report.
        val device = runCatching { "${Build.MANUFACTURER} / ${Build.MODEL} / ${Build.DEVICE}" }.getOrNull()?.ifEmpty { null } ?: "unknown"
        val sb = StringBuilder()
        sb.append("=== onCreate_ok ===\n")
        sb.append("ts=${timestamp()}\n")
        sb.append("epoch_ms=${System.currentTimeMillis()}\n")
        sb.append("android=${runCatching { Build.VERSION.RELEASE }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        sb.append("sdk=${runCatching { Build.VERSION.SDK_INT.toString() }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        sb.append("board=${runCatching { Build.BOARD }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        // readSocModel already falls back internally and returns "unknown" itself, so the outer
        // wrapper only matters if it throws unexpectedly.
        sb.append("soc=${runCatching { readSocModel() }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        sb.append("abis=${runCatching { supportedAbis().joinToString(",") }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        sb.append("device=$device\n")
        sb.append("mem_total_kb=${runCatching { readMemInfoValue("MemTotal") }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        sb.append("mem_free_kb=${runCatching { readMemInfoValue("MemFree") }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        // availableMemory yields ActivityManager.MemoryInfo.availMem in kilobytes as a decimal
        // string, or "unknown" if the service is missing or throws.
        sb.append("avail_kb=${runCatching { availableMemory() }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        sb.append("pkg=${runCatching { describePackage() }.getOrNull()?.ifEmpty { null } ?: "unknown"}\n")
        sb.append("stage=onCreate_ok\n")
        return sb.toString()
    }

    /**
     * Guarded by uncaughtHandlerInstalled so a recreated activity does not wrap the handler again.
     */
    private fun installCrashHandler() {
        if (uncaughtHandlerInstalled) return
        uncaughtHandlerInstalled = true
        // The previous handler is captured before replacement so the crash still reaches it after
        // the file is written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val msg = buildString {
                    append("uncaught at ${System.currentTimeMillis()}\n")
                    append("$thread\n")
                    append("${throwable.stackTraceToString()}\n")
                }
                // The whole write sits inside runCatching, so a failure while recording the crash
                // cannot stop delegation to prev below.
                writeStageFile("uncaught_${System.currentTimeMillis()}.txt", msg)
            }
            // If no previous handler existed, prev is null and nothing more happens after the file
            // is written.
            prev?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Attaches each channel name to its dispatcher: nativeChannel to handleNativeCall, wakeChannel
     * to handleWakeLockCall and stageChannel to handleStageCall, each built from the same engine
     * accessor chain.
     */
    override fun F(flutterEngine: a_2) {
        super.F(flutterEngine)
        k_2(flutterEngine.k().j(), nativeChannel)
            .e { call, result -> handleNativeCall(call, result) }
        k_2(flutterEngine.k().j(), wakeChannel)
            .e { call, result -> handleWakeLockCall(call, result) }
        // TV 专用 stage 通道：仅响应 firstFrame 一个方法，用于在 Dart 端
        // 第一帧生成时写入独立于 onCreate_ok.txt 的 first_frame_ok.txt。
        k_2(flutterEngine.k().j(), stageChannel)
            .e { call, result -> handleStageCall(call, result) }
    }

    override fun onDestroy() {
        // Any save still waiting on the permission prompt gets the ACTIVITY_DESTROYED code.
        // Exceptions thrown by the callback are swallowed so the cleanup below always runs.
        pendingSaveResult?.let {
            try {
                it.a("ACTIVITY_DESTROYED", "页面已关闭，保存已取消", null)
            } catch (_: Exception) {
            }
        }
        pendingSaveResult = null
        pendingSavePath = ""
        pendingSaveIsVideo = false

        pendingPickResult?.let {
            try {
                it.a("ACTIVITY_DESTROYED", "页面已关闭，选择已取消", null)
            } catch (_: Exception) {
            }
        }
        pendingPickResult = null

        // releaseWakeLock also clears FLAG_KEEP_SCREEN_ON when the lock was held, so nothing stays
        // acquired past destruction.
        releaseWakeLock()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_WRITE_STORAGE_PERMISSION -> {
                // Snapshots and clears the pending state before replying. This way the callback is
                // used at most once, and a new save can start even while this one is still being
                // answered.
                val result = pendingSaveResult
                val path = pendingSavePath
                val isVideo = pendingSaveIsVideo
                pendingSaveResult = null
                pendingSavePath = ""
                pendingSaveIsVideo = false
                if (result == null) return
                // An empty grantResults array, as delivered when the prompt is interrupted, counts
                // as a denial.
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    saveWithResult(path, isVideo, result)
                } else {
                    result.a("PERMISSION_DENIED", "未授予存储权限，无法保存到相册", null)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_PICK_FILE -> {
                val result = pendingPickResult
                pendingPickResult = null
                if (result == null) return
                // A cancelled picker gives a non-OK resultCode or no data URI; both are answered
                // with null rather than an error.
                val uri = data?.data
                if (resultCode != Activity.RESULT_OK || uri == null) {
                    result.b(null)
                    return
                }
                try {
                    // Reads the whole document into memory and decodes it as UTF-8. If
                    // openInputStream returns null, content is null and null is passed on.
                    val content = contentResolver.openInputStream(uri)?.use { input ->
                        input.readBytes().toString(Charsets.UTF_8)
                    }
                    result.b(content)
                } catch (e: Exception) {
                    result.a("READ_FAILED", e.message ?: e.toString(), null)
                }
            }
        }
    }

    /**
     * A negative value means "no value given": handleNativeCall substitutes -1.0 for a missing
     * argument, so such a call changes nothing. Failures are swallowed.
     */
    private fun setSystemVolume(value: Double) {
        if (value < 0.0) return
        try {
            val audioManager =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Scales the 0..1 fraction to the stream's step range, e.g. 0.5 with maxVolume 15
            // gives 7.5, which rounds to 8. Values above 1.0 are clamped first, so 1.7 becomes 15.
            val target = (value.coerceIn(0.0, 1.0) * maxVolume).let { Math.round(it).toInt() }
                .coerceIn(0, maxVolume)
            // Flags 0 means no volume UI is shown for the change.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the music stream volume as a 0..1 fraction; any exception yields 0.0.
     */
    private fun getSystemVolume(): Double {
        return try {
            val audioManager =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The maxVolume guard avoids dividing by zero; e.g. current 8 of max 15 gives about
            // 0.533.
            if (maxVolume <= 0) 0.0 else (current.toDouble() / maxVolume).coerceIn(0.0, 1.0)
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * Prefers the window's own brightness override and otherwise reads the system setting. On any
     * exception it returns 0.5.
     */
    private fun getScreenBrightness(): Double {
        return try {
            val attrs = window.attributes
            val current = attrs.screenBrightness
            // A negative window value means no override is set, so the system brightness applies
            // instead.
            if (current >= 0f) current.toDouble().coerceIn(0.0, 1.0)
            else {
                // The system setting is on a 0..255 scale, defaulting to 128 when absent; e.g. 128
                // maps to about 0.502.
                val sysBrightness = Settings.System.getInt(
                    contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128
                )
                (sysBrightness.toDouble() / 255.0).coerceIn(0.0, 1.0)
            }
        } catch (_: Exception) {
            0.5
        }
    }

    /**
     * Like setSystemVolume, a negative value (from a missing argument) is ignored; others are
     * clamped to 0..1, so 1.3 becomes 1.0.
     */
    private fun setScreenBrightness(value: Double) {
        if (value < 0.0) return
        val normalized = value.coerceIn(0.0, 1.0).toFloat()
        // 窗口属性在主线程修改
        runOnUiThread { applyScreenBrightness(normalized) }
    }

    /**
     * Only the current window is affected; the system brightness setting is never written. The
     * attributes must be reassigned for the change to take effect.
     */
    private fun applyScreenBrightness(normalized: Float) {
        try {
            val attrs = window.attributes
            attrs.screenBrightness = normalized
            window.attributes = attrs
        } catch (_: Exception) {
        }
    }

    /**
     * Returns true on success. It throws if no PowerManager is available or if acquiring the
     * recreated lock fails; handleWakeLockCall reports either as WAKE_LOCK_ACQUIRE_FAILED.
     */
    private fun acquireWakeLock(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: throw IllegalStateException("无法获取 PowerManager")

        val existing = wakeLock
        // Already holding the lock makes this idempotent: repeated acquire calls return true
        // without touching the screen flag again.
        if (existing != null && existing.isHeld) return true

        // A stored but no-longer-held lock is reused. Because it is not reference counted, a
        // single release always frees it however often acquire ran.
        val lock = existing ?: powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "dsx_tv:playback"
        ).apply {
            setReferenceCounted(false)
        }

        try {
            lock.acquire()
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            wakeLock = lock
            return true
        } catch (e: IllegalStateException) {
            // After an IllegalStateException the old lock is released best-effort and replaced
            // with a brand-new one. If that second acquire throws, the exception leaves this
            // method.
            try {
                lock.release()
            } catch (_: Exception) {
            }
            val recreated = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "dsx_tv:playback"
            ).apply {
                setReferenceCounted(false)
            }
            recreated.acquire()
            wakeLock = recreated
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            return true
        }
    }

    /**
     * Returns false when there was no lock or it was no longer held. In both cases the field ends
     * up null.
     */
    private fun releaseWakeLock(): Boolean {
        val lock = wakeLock ?: return false
        val held = try {
            lock.isHeld
        } catch (_: Exception) {
            false
        }
        // A lock that is not held is just forgotten. The keep-screen-on flag is left unchanged on
        // this path.
        if (!held) {
            wakeLock = null
            return false
        }
        try {
            // Release and flag clearing share one try; a failure is swallowed and the method still
            // reports true and drops the reference.
            lock.release()
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (_: Exception) {
        }
        wakeLock = null
        return true
    }

    /**
     * Result is availMem from ActivityManager.MemoryInfo in kilobytes as a plain number string, or
     * "unknown".
     */
    private fun availableMemory(): String {
        return try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (activityManager == null) {
                "unknown"
            } else {
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                (memoryInfo.availMem / 1024).toString()
            }
        } catch (_: Throwable) {
            "unknown"
        }
    }

    private fun supportedAbis(): List<String> {
        return Build.SUPPORTED_ABIS.toList()
    }

    /**
     * Uses app-specific external storage and falls back to internal filesDir when external is
     * unavailable; the apk subfolder is created on demand.
     */
    private fun apkDirPath(): String {
        val base = getExternalFilesDir(null) ?: filesDir
        val dir = File(base, "apk")
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    private fun externalFilesDirPath(): String {
        val base = getExternalFilesDir(null) ?: filesDir
        return base.absolutePath
    }

    /**
     * Same fallback as apkDirPath, with a downloads subfolder created on first use.
     */
    private fun downloadDirPath(): String {
        val base = getExternalFilesDir(null) ?: filesDir
        val dir = File(base, "downloads")
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * 依次尝试 Build.SOC（反射）、Build.HARDWARE、系统属性 ro.board.platform。
     */
    private fun readSocModel(): String {
        try {
            // Reflection lets this run on releases where Build has no SOC field; getField then
            // throws and the error is ignored.
            val field = Build::class.java.getField("SOC")
            val value = field.get(null) as? String
            if (!value.isNullOrEmpty()) return value
        } catch (_: Throwable) {
        }
        // Reached when SOC is absent or empty; an empty HARDWARE string moves on to the system
        // property lookup.
        val hardware = Build.HARDWARE
        if (hardware.isNotEmpty()) return hardware
        try {
            // android.os.SystemProperties is reached by reflection. Any failure, or an empty
            // property, leads to the final "unknown".
            val getMethod = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
            val platform = getMethod.invoke(null, "ro.board.platform") as? String
            if (!platform.isNullOrEmpty()) return platform
        } catch (_: Throwable) {
        }
        return "unknown"
    }

    /**
     * Returns the numeric column of the first /proc/meminfo line containing key, without its unit,
     * or "unknown" when no line matches or reading fails.
     */
    private fun readMemInfoValue(key: String): String {
        return try {
            val line = File("/proc/meminfo").readLines().firstOrNull { it.contains(key) }
                ?: return "unknown"
            // A line such as "MemTotal:  2048000 kB" splits into ["MemTotal:", "2048000", "kB"],
            // so index 1 is the number in kilobytes.
            val parts = line.split(Regex("\\s+"))
            parts.getOrNull(1) ?: "unknown"
        } catch (_: Throwable) {
            "unknown"
        }
    }

    /**
     * Throws if the package lookup fails. The packageInfo channel call does not catch this, while
     * describePackage does.
     */
    private fun packageInfoMap(): Map<String, Any> {
        val info = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; older releases read the deprecated int versionCode
        // widened to Long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
        return mapOf(
            "versionCode" to code,
            "versionName" to (info.versionName ?: ""),
            "packageName" to packageName,
        )
    }

    /**
     * Each half is fetched and guarded on its own, so a failure in one still lets the other appear
     * in the summary.
     */
    private fun describePackage(): String {
        val code = try {
            (packageInfoMap()["versionCode"] as? Long)?.toString()?.ifEmpty { null } ?: "unknown"
        } catch (_: Throwable) {
            "unknown"
        }
        val name = try {
            (packageInfoMap()["versionName"] as? String)?.ifEmpty { null } ?: "unknown"
        } catch (_: Throwable) {
            "unknown"
        }
        // With versionName "1.0" and code 3 this gives "<packageName> 1.0 (code=3)". Without a
        // name it gives "<packageName> (code=3)".
        return if (name == "unknown") "$packageName (code=$code)" else "$packageName $name (code=$code)"
    }

    /**
     * A fresh SimpleDateFormat is built on each call, so no formatter instance is shared between
     * callers.
     */
    private fun timestamp(): String {
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            fmt.format(Date(System.currentTimeMillis()))
        } catch (_: Throwable) {
            "unknown"
        }
    }

    /**
     * 把阶段报告写入应用目录：
     *  1. 优先 `getExternalFilesDir(null)`，不可用时回退内部 `filesDir`。
     *  2. 失败一律吞掉不抛异常。
     *  3. 同时在 `stage_index.txt` 追加一行索引，写入时只保留此前最近 200 行。
     */
    private fun writeStageFile(fileName: String, content: String) {
        try {
            // If neither directory is available the write is skipped quietly.
            val dir = getExternalFilesDir(null) ?: filesDir ?: return
            val out = File(dir, fileName)
            out.writeText(content)
            val index = File(dir, "stage_index.txt")
            // Index lines have the form "<epoch ms>  <fileName>  (<n> B)", where n is the UTF-8
            // byte length; e.g. content "abc" gives 3 B, and each CJK character counts 3 bytes.
            val line = "${System.currentTimeMillis()}  $fileName  (${content.toByteArray(Charsets.UTF_8).size} B)\n"
            // A read failure falls through to the append branch, the same path used when the index
            // does not exist yet.
            val existing = try { if (index.exists()) index.readLines() else null } catch (_: Throwable) { null }
            if (existing == null) {
                index.appendText(line)
            } else {
                // With 250 existing lines, only the last 200 are kept and the new line is added,
                // so the file holds 201 lines after this write.
                val keep = if (existing.size > 200) existing.subList(existing.size - 200, existing.size) else existing
                index.writeText(keep.joinToString("\n") + "\n" + line)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Dart 端首帧生成后调用，写入独立于 `onCreate_ok.txt` 的 `first_frame_ok.txt`。
     */
    private fun handleStageCall(call: j_2, result: k_2.d_2) {
        // Any method name other than firstFrame falls through to the else branch.
        when (call.a) {
            "firstFrame" -> {
                writeStageFile(
                    "first_frame_ok.txt",
                    "=== first_frame_ok ===\nts=${timestamp()}\nepoch_ms=${System.currentTimeMillis()}\n",
                )
                result.b(true)
            }
            else -> result.c()
        }
    }

    private fun handleNativeCall(call: j_2, result: k_2.d_2) {
        // Numeric and boolean arguments fall back to sentinels or defaults when absent: value
        // becomes -1.0 (ignored by the setters), path becomes "" and isVideo becomes false.
        when (call.a) {
            "setVolume" -> {
                setSystemVolume(call.a<Double?>("value") ?: -1.0)
                result.b(true)
            }
            "getVolume" -> {
                result.b(getSystemVolume())
            }
            "getBrightness" -> {
                result.b(getScreenBrightness())
            }
            "setBrightness" -> {
                setScreenBrightness(call.a<Double?>("value") ?: -1.0)
                result.b(true)
            }
            "supportedAbis" -> {
                result.b(supportedAbis())
            }
            "apkDir" -> {
                result.b(apkDirPath())
            }
            "externalFilesDir" -> {
                result.b(externalFilesDirPath())
            }
            "getDownloadDir" -> {
                result.b(downloadDirPath())
            }
            "canRequestInstall" -> {
                // The per-app permission to install unknown packages exists only from API 26; on
                // older releases the answer is always true.
                val can = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    packageManager.canRequestPackageInstalls()
                } else {
                    true
                }
                result.b(can)
            }
            "openInstallSettings" -> {
                openInstallSettings()
                result.b(true)
            }
            "cacheDir" -> {
                // The final "" covers the case where neither directory is available.
                result.b((cacheDir ?: filesDir)?.absolutePath ?: "")
            }
            "packageInfo" -> {
                result.b(packageInfoMap())
            }
            "installApk" -> {
                // installApk returns quietly on an empty or missing path and swallows launch
                // errors, so true here does not confirm that an installer opened.
                installApk(call.a<String?>("path") ?: "")
                result.b(true)
            }
            "saveToGallery" -> {
                val path = call.a<String?>("path") ?: ""
                val isVideo = call.a<Boolean?>("isVideo") ?: false
                saveToGalleryOrRequestPermission(path, isVideo, result)
            }
            "shareFile" -> try {
                // shareFile and openFile throw IllegalArgumentException for an empty or missing
                // path. It is caught here and passed on with SHARE_FILE_FAILED or OPEN_FILE_FAILED
                // and the exception message.
                val path = call.a<String?>("path") ?: ""
                val mime = call.a<String?>("mime") ?: ""
                shareFile(path, mime.ifEmpty { "*/*" })
                result.b(true)
            } catch (e: Exception) {
                result.a("SHARE_FILE_FAILED", e.message ?: e.toString(), null)
            }
            "openFile" -> try {
                val path = call.a<String?>("path") ?: ""
                val mime = call.a<String?>("mime") ?: ""
                openFile(path, mime.ifEmpty { "*/*" })
                result.b(true)
            } catch (e: Exception) {
                result.a("OPEN_FILE_FAILED", e.message ?: e.toString(), null)
            }
            "pickTextFile" -> pickTextFile(result)
            else -> result.c()
        }
    }

    /**
     * Only acquire and release can throw; isHeld reads the field directly and reports false when
     * no lock is stored.
     */
    private fun handleWakeLockCall(call: j_2, result: k_2.d_2) {
        when (call.a) {
            "acquire" -> try {
                result.b(acquireWakeLock())
            } catch (e: Exception) {
                result.a("WAKE_LOCK_ACQUIRE_FAILED", e.message ?: e.toString(), null)
            }
            "release" -> try {
                result.b(releaseWakeLock())
            } catch (e: Exception) {
                result.a("WAKE_LOCK_RELEASE_FAILED", e.message ?: e.toString(), null)
            }
            "isHeld" -> result.b(wakeLock?.isHeld ?: false)
            else -> result.c()
        }
    }

    /**
     * Only API 28 and below need WRITE_EXTERNAL_STORAGE; newer releases go straight to MediaStore
     * through saveWithResult.
     */
    private fun saveToGalleryOrRequestPermission(path: String, isVideo: Boolean, result: k_2.d_2) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            !hasStoragePermission()
        ) {
            // Only one save may wait on the permission prompt at a time. A second one gets BUSY
            // rather than overwriting the parked callback.
            if (pendingSaveResult != null) {
                result.a("BUSY", "上一个保存请求尚未完成", null)
                return
            }
            // The arguments are parked so onRequestPermissionsResult, matched by
            // REQUEST_CODE_WRITE_STORAGE_PERMISSION, can finish the save after the user answers.
            pendingSaveResult = result
            pendingSavePath = path
            pendingSaveIsVideo = isVideo
            try {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE_WRITE_STORAGE_PERMISSION
                )
            } catch (e: Exception) {
                // If starting the request throws, the parked state is rolled back so later saves
                // are not blocked by BUSY.
                pendingSaveResult = null
                pendingSavePath = ""
                pendingSaveIsVideo = false
                result.a("REQUEST_PERMISSION_FAILED", e.message ?: e.toString(), null)
            }
            return
        }
        saveWithResult(path, isVideo, result)
    }

    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Funnels both the direct and the post-permission paths into one place, so every save outcome
     * or exception goes through the same two calls.
     */
    private fun saveWithResult(path: String, isVideo: Boolean, result: k_2.d_2) {
        try {
            result.b(saveToGallery(path, isVideo))
        } catch (e: Exception) {
            result.a("SAVE_TO_GALLERY_FAILED", e.message ?: e.toString(), null)
        }
    }

    /**
     * 保存文件到公共 Download/简单影视 目录：
     * - Android 10+（API 29）：通过 `MediaStore` 写入
     * - Android 9 及以下：直接复制文件 + `MediaScannerConnection` 扫描入库
     */
    private fun saveToGallery(path: String, isVideo: Boolean): Boolean {
        // Validation errors are thrown, not returned, and saveWithResult reports them as
        // SAVE_TO_GALLERY_FAILED.
        if (path.isEmpty()) throw IllegalArgumentException("文件路径为空")
        val source = File(path)
        if (!source.exists()) throw IllegalArgumentException("文件不存在: $path")

        val displayName = source.name
        val mime = mimeTypeOf(displayName, isVideo)

        // The MIME type follows the file extension first, so a .png saved with isVideo=true is
        // still stored as image/png. Images and videos both go to the Downloads collection, the
        // only one that takes a Download/ relative path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DOWNLOADS}/简单影视",
                )
                // IS_PENDING=1 keeps the entry hidden from other apps until the bytes are fully
                // copied. It is set back to 0 below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(collection, values)
                ?: throw IllegalStateException("媒体库插入失败（insert 返回 null）")
            try {
                contentResolver.openOutputStream(uri)?.use { out ->
                    source.inputStream().use { input -> input.copyTo(out) }
                } ?: throw IllegalStateException("无法打开媒体库输出流")
                // values is cleared and reused so the update touches only IS_PENDING.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                true
            } catch (e: Exception) {
                // On any failure the half-written row is deleted best-effort and the original
                // exception is rethrown.
                try { contentResolver.delete(uri, null, null) } catch (_: Exception) {}
                throw e
            }
        } else {
            // Pre-Q path: writes straight into the public Downloads subfolder, which requires the
            // permission checked in saveToGalleryOrRequestPermission.
            @Suppress("DEPRECATION")
            val publicDownloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS,
            )
            val targetDir = File(publicDownloads, "简单影视")
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                throw IllegalStateException("无法创建目录: ${targetDir.absolutePath}")
            }
            // An existing file with the same name in the target folder is overwritten.
            val target = File(targetDir, displayName)
            source.inputStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            // The scan runs asynchronously with no callback, so true is returned before the media
            // database has indexed the file.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(target.absolutePath),
                arrayOf(mime),
                null,
            )
            true
        }
    }

    /**
     * Matches on the lowercased extension, so "Clip.MKV" gives video/x-matroska; the first
     * matching suffix wins.
     */
    private fun mimeTypeOf(fileName: String, isVideo: Boolean): String {
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".ts") -> "video/mp2t"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".mov") -> "video/quicktime"
            lower.endsWith(".avi") -> "video/x-msvideo"
            lower.endsWith(".3gp") -> "video/3gpp"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".gif") -> "image/gif"
            lower.endsWith(".bmp") -> "image/bmp"
            isVideo -> "video/mp4"
            else -> "image/*"
        }
    }

    /**
     * Does nothing below API 26, where no per-app unknown-sources screen exists. Launch failures
     * are swallowed, so the caller cannot tell whether the screen opened.
     */
    private fun openInstallSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Only one picker may be open at a time. The callback is parked before launch because the
     * answer arrives later in onActivityResult under REQUEST_CODE_PICK_FILE.
     */
    private fun pickTextFile(result: k_2.d_2) {
        if (pendingPickResult != null) {
            result.a("BUSY", "上一个文件选择尚未完成", null)
            return
        }
        pendingPickResult = result
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "text/plain"
                // EXTRA_MIME_TYPES widens the single text/plain type so that other text files and
                // generic binary files also show up as choices.
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("text/plain", "text/*", "application/octet-stream"),
                )
            }
            startActivityForResult(intent, REQUEST_CODE_PICK_FILE)
        } catch (e: Exception) {
            // A failed launch clears the parked callback so the next pick is not rejected as BUSY.
            pendingPickResult = null
            result.a("PICK_FAILED", e.message ?: e.toString(), null)
        }
    }

    /**
     * Validation failures throw IllegalArgumentException to the caller. The read-URI grant on the
     * send intent is passed on to the app chosen in the chooser.
     */
    private fun shareFile(path: String, mimeType: String) {
        if (path.isEmpty()) throw IllegalArgumentException("文件路径为空")
        val source = File(path)
        if (!source.exists()) throw IllegalArgumentException("文件不存在: $path")
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            source,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, "分享到")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(chooser)
    }

    private fun openFile(path: String, mimeType: String) {
        if (path.isEmpty()) throw IllegalArgumentException("文件路径为空")
        val source = File(path)
        if (!source.exists()) throw IllegalArgumentException("文件不存在: $path")
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            source,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    /**
     * Unlike shareFile and openFile, every failure here is silent: empty path, missing file and
     * launch errors all just return.
     */
    private fun installApk(path: String) {
        if (path.isEmpty()) return
        try {
            val source = File(path)
            if (!source.exists()) return
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                source,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * The request codes must stay distinct so onRequestPermissionsResult and onActivityResult
         * can route results back to the right pending callback.
         */
        private const val REQUEST_CODE_WRITE_STORAGE_PERMISSION = 1001
        private const val REQUEST_CODE_PICK_FILE = 1002

        /**
         * 本进程是否已安装本地 [Thread.setDefaultUncaughtExceptionHandler]；该处理器把未捕获异常写入
         * `getExternalFilesDir(null)/uncaught_*.txt` 后交给原处理器。
         */
        private var uncaughtHandlerInstalled = false
    }
}
