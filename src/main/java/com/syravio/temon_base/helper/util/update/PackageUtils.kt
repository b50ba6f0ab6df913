/*
 * Installs, checks and uninstalls APKs, either silently through `pm` shell commands or by opening
 * the system installer and settings screens. Silent installs take one of two paths:
 * `installSilent` runs `pm install` through ShellUtils and turns the `INSTALL_*` token in its
 * error output into the integer codes above, while `installSlient` and `execShellCmd` start the
 * first helper binary that `silentInstallCommand` finds (bkcmd, ubiot, then su) and write the
 * command to its stdin. `installApp` picks between these paths based on device model, system-app
 * status and which helpers exist. `validateUpgradeApk` checks a downloaded APK against the running
 * app by package name, version code and SHA-256 certificate digests. Every installer or
 * unknown-sources screen this code starts is preceded by a five-minute pause of AppReturnGuard.
 */
package com.syravio.temon_base.helper.util.update

import android.app.ActivityManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.syravio.temon_base.helper.util.AppReturnGuard
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.FileUtil
import com.syravio.temon_base.helper.util.Logger

import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale

import kotlin.jvm.JvmOverloads

import unnamed.VersionChecker

/**
 * Holds no mutable state, so each call reads package, file and device state afresh and calls can
 * be made in any order.
 */
object PackageUtils {

    /** 自动 推荐安装在内存中 */
    val APP_INSTALL_AUTO = 0
    /**
     * 5 * 60 * 1000 = 300000 ms (five minutes), passed to AppReturnGuard.pauseForMaintenance
     * before each installer or settings screen is started.
     */
    private const val INSTALL_GUARD_PAUSE_MS = 5 * 60 * 1000L
    /**
     * Appended to the app's own package name by updateFileProviderAuthority, so an app
     * "com.example.app" uses "com.example.app.temon_base.fileprovider". If no provider is
     * registered under that authority, FileProvider.getUriForFile throws, and installApkManual
     * shows that failure as a toast.
     */
    const val UPDATE_FILE_PROVIDER_AUTHORITY_SUFFIX = ".temon_base.fileprovider"
    val TAG = "PackageUtils"
    /** 存储在内部 */
    val APP_INSTALL_INTERNAL = 1
    /** 存储在外部 */
    val APP_INSTALL_EXTERNAL = 2
    /** 安装成功 */
    val INSTALL_SUCCEEDED = 1
    /** 安装失败：安装包已存在 */
    val INSTALL_FAILED_ALREADY_EXISTS = -1
    /** 安装失败：无效的安装包 */
    val INSTALL_FAILED_INVALID_APK = -2
    /** 安装失败：无效的URI */
    val INSTALL_FAILED_INVALID_URI = -3
    /** 安装失败：存储空间不足 */
    val INSTALL_FAILED_INSUFFICIENT_STORAGE = -4
    /** 安装失败：重复的安装包 */
    val INSTALL_FAILED_DUPLICATE_PACKAGE = -5
    /** 安装失败：没有共享的用户 */
    val INSTALL_FAILED_NO_SHARED_USER = -6
    /** 安装失败：更新不兼容 */
    val INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7
    /** 安装失败：共享用户不兼容 */
    val INSTALL_FAILED_SHARED_USER_INCOMPATIBLE = -8
    /** 安装失败：缺少共享库 */
    val INSTALL_FAILED_MISSING_SHARED_LIBRARY = -9
    /** 安装失败：替换时无法删除 */
    val INSTALL_FAILED_REPLACE_COULDNT_DELETE = -10
    /** 安装失败：依赖优化失败 */
    val INSTALL_FAILED_DEXOPT = -11
    /** 安装失败：旧版SDK */
    val INSTALL_FAILED_OLDER_SDK = -12
    /** 安装失败：提供者冲突 */
    val INSTALL_FAILED_CONFLICTING_PROVIDER = -13
    /** 安装失败：新版SDK */
    val INSTALL_FAILED_NEWER_SDK = -14
    /** 安装失败：仅供测试使用 */
    val INSTALL_FAILED_TEST_ONLY = -15
    /** 安装失败：CPU ABI不兼容 */
    val INSTALL_FAILED_CPU_ABI_INCOMPATIBLE = -16
    /** 安装失败：缺少功能 */
    val INSTALL_FAILED_MISSING_FEATURE = -17
    /** 安装失败：容器错误 */
    val INSTALL_FAILED_CONTAINER_ERROR = -18
    /** 安装失败：无效的安装位置 */
    val INSTALL_FAILED_INVALID_INSTALL_LOCATION = -19
    /** 安装失败：媒体不可用 */
    val INSTALL_FAILED_MEDIA_UNAVAILABLE = -20
    /** 安装失败：验证超时 */
    val INSTALL_FAILED_VERIFICATION_TIMEOUT = -21
    /** 安装失败：验证失败 */
    val INSTALL_FAILED_VERIFICATION_FAILURE = -22
    /** 安装失败：包已更改 */
    val INSTALL_FAILED_PACKAGE_CHANGED = -23
    /** 安装失败：UID已更改 */
    val INSTALL_FAILED_UID_CHANGED = -24
    /** 安装失败：解析失败：不是APK文件 */
    val INSTALL_PARSE_FAILED_NOT_APK = -100
    /** 安装失败：解析失败：清单文件损坏 */
    val INSTALL_PARSE_FAILED_BAD_MANIFEST = -101
    /** 安装失败：解析失败：意外异常 */
    val INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION = -102
    /** 安装失败：解析失败：无证书 */
    val INSTALL_PARSE_FAILED_NO_CERTIFICATES = -103
    /** 安装失败：解析失败：证书不一致 */
    val INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104
    /** 安装失败：解析失败：证书编码错误 */
    val INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING = -105
    /** 安装失败：解析失败：包名错误 */
    val INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME = -106
    /** 安装失败：解析失败：共享用户ID错误 */
    val INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID = -107
    /** 安装失败：解析失败：清单文件格式错误 */
    val INSTALL_PARSE_FAILED_MANIFEST_MALFORMED = -108
    /** 安装失败：解析失败：清单文件为空 */
    val INSTALL_PARSE_FAILED_MANIFEST_EMPTY = -109
    /** 安装失败：内部错误 */
    val INSTALL_FAILED_INTERNAL_ERROR = -110
    /** 安装失败：未知错误 */
    val INSTALL_FAILED_OTHER = -1000000

    /** 删除成功 */
    val DELETE_SUCCEEDED = 1
    /** 删除失败：内部错误 */
    val DELETE_FAILED_INTERNAL_ERROR = -1
    /** 删除失败：设备策略管理器 */
    val DELETE_FAILED_DEVICE_POLICY_MANAGER = -2
    /** 删除失败：无效的包 */
    val DELETE_FAILED_INVALID_PACKAGE = -3
    /** 删除失败：权限拒绝 */
    val DELETE_FAILED_PERMISSION_DENIED = -4

    /**
     * 以root权限执行shell命令
     *
     * @param cmd 命令字符串
     *
     * 首次安装可能需要授权
     *
     * @return 如果执行命令成功返回true，否则返回false
     */
    fun execShellCmd(cmd: String?): Boolean {
        // A null or blank command is rejected before any process is spawned.
        if (cmd.isNullOrBlank()) {
            Logger.e(TAG, "静默安装失败: 命令为空")
            return false
        }

        // The returned helper name becomes the process itself, and `cmd` is written to its stdin,
        // so `cmd` runs inside that helper's shell.
        val command = silentInstallCommand()
        if (command == null) {
            Logger.e(TAG, "静默安装失败: 未检测到可用授权命令")
            return false
        }

        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec(command)
            // Writing "exit" and then closing stdin through `use` lets the helper shell end, so
            // the waitFor below can return.
            DataOutputStream(process.outputStream).use { outputStream ->
                outputStream.writeBytes(cmd)
                outputStream.writeBytes("\n")
                outputStream.writeBytes("exit\n")
                outputStream.flush()
            }

            val exitCode = process.waitFor()
            val successMsg = process.inputStream.bufferedReader().use { it.readText() }
            val errorMsg = process.errorStream.bufferedReader().use { it.readText() }
            // Success is an exit code of 0 or stdout containing "success" in any letter case. For
            // example, exit code 1 with stdout "Success" still returns true.
            val result = exitCode == 0 ||
                successMsg.contains("Success", ignoreCase = true) ||
                successMsg.contains("success", ignoreCase = true)
            if (!result) {
                Logger.e(TAG, "静默安装失败: exitCode=$exitCode, successMsg=$successMsg, errorMsg=$errorMsg")
            }
            return result
        } catch (e: Exception) {
            Logger.e(TAG, "静默安装异常: ${e.message}", e)
            return false
        } finally {
            // The finally block runs on both success and exception; a failing destroy is only
            // logged, so it never replaces the return value.
            try {
                process?.destroy()
            } catch (e: Exception) {
                Logger.e(TAG, "销毁安装进程失败: ${e.message}")
            }
        }
    }

    /**
     * 获取App versionCode
     *
     * @param context
     *
     * @return
     */
    fun getAppVersionCode(context: Context?): Int {
        // Stays -1 when the context or its packageManager is null, or when the package lookup
        // throws NameNotFoundException.
        var versionCode = -1
        try {
            context?.packageManager?.let { pm ->
                val pi = pm.getPackageInfo(context.packageName, 0)
                if (pi != null) {
                    // Reads the int versionCode field, unlike getVersionCode below, which uses the
                    // long form on Android P and later.
                    versionCode = pi.versionCode
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }

    /**
     * 获取当前应用的安装位置
     *
     * @return [APP_INSTALL_AUTO] [APP_INSTALL_INTERNAL] [APP_INSTALL_EXTERNAL]
     */
    fun getInstallLocation(): Int {
        // The returned result exposes `result`, `successMsg` and `errorMsg`; only a result of 0
        // with non-null output is parsed below.
        val rootResult = ShellUtils.execCommand(
                "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm get-install-location", false, true
        )
        val result = rootResult.successMsg
        if (rootResult.result == 0 && result != null) {
            if (result.isNotEmpty()) {
                try {
                    // Only the first character is parsed. Output starting with "1" gives
                    // APP_INSTALL_INTERNAL, "2" gives APP_INSTALL_EXTERNAL, and any other digit
                    // gives AUTO. A non-digit throws NumberFormatException, which is logged, and
                    // the method then falls through to APP_INSTALL_AUTO.
                    val location = result.substring(0, 1).toInt()
                    return when (location) {
                        APP_INSTALL_INTERNAL -> APP_INSTALL_INTERNAL
                        APP_INSTALL_EXTERNAL -> APP_INSTALL_EXTERNAL
                        else -> APP_INSTALL_AUTO
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    Log.e(TAG, "pm get-install-location error")
                }

            }
        }
        return APP_INSTALL_AUTO
    }

    /**
     * 注意不要在主线程调用
     *
     * 应用安装，需要root权限，针对系统应用，静默安装
     *
     * @param context
     * @param filePath 安装包的文件路径.
     *
     * @return [INSTALL_SUCCEEDED] if success
     */
    fun install(context: Context, filePath: String): Int {
        // Takes the silent path when this app is a system app or ShellUtils reports root;
        // otherwise it opens the installer UI.
        val isSystem = isSystemApplication(context)
        return if (isSystem || ShellUtils.checkRootPermission()) {
            installSilent(context, filePath)
        } else {
            // installNormal returns true once the installer activity starts, not when installation
            // finishes. A failure to start is reported as INSTALL_FAILED_INVALID_URI.
            if (installNormal(context, filePath)) INSTALL_SUCCEEDED else INSTALL_FAILED_INVALID_URI
        }
    }

    /**
     * 更新APK 手动安装
     */
    fun installApkManual(context: Context, apkFilePath: String) {
        val file = File(apkFilePath)
        // Each branch yields either null (no toast) or the message to show, so exactly one toast
        // appears at the end on failure.
        val errorText: String? = if (!file.exists()) {
            "安装文件不存在"
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
            // Below Android O no unknown-sources permission is checked. From O onward,
            // canRequestPackageInstalls must be true before any installer is opened.
            try {
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val authority = updateFileProviderAuthority(context.packageName)
                    Logger.e("installApk", "authority = $authority")
                    // 与清单文件里provider的authorities值保持一致
                    FileProvider.getUriForFile(context, authority, file)
                } else Uri.fromFile(file)

                val intent = buildApkInstallIntent(context, Intent.ACTION_VIEW, uri)
                val packageInstallerIntent = buildApkInstallIntent(context, Intent.ACTION_INSTALL_PACKAGE, uri)
                // ACTION_VIEW is tried first. ACTION_INSTALL_PACKAGE is tried only if the first
                // start throws, and each attempt pauses the return guard again.
                if (!startInstallIntent(context, intent) && !startInstallIntent(context, packageInstallerIntent)) {
                    // This toast is followed by returning null, so the final toast does not also
                    // fire.
                    Toast.makeText(context, "未找到可用于安装 APK 的应用", Toast.LENGTH_SHORT).show()
                }
                null
            } catch (e: Exception) {
                // Any exception here, such as getUriForFile failing on an authority or path that
                // is not configured, becomes the toast text.
                Logger.e("installApk", "Exception = $e")
                "安装失败: ${e.message}"
            }
        } else {
            // 请求安装未知应用来源的权限
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            // The "package:" URI makes the settings screen open on this app's own entry. After
            // granting, installApkManual must be called again; this branch does not resume the
            // install.
            intent.data = Uri.parse("package:${context.packageName}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            pauseReturnGuardForInstall()
            context.startActivity(intent)
            "请授权安装未知来源应用"
        }

        // Toasts need a thread with a Looper, so this method is expected to run on the main
        // thread.
        if (errorText != null) Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show()
    }

    /**
     * Concatenates the package name and the suffix unchanged; see the example on
     * UPDATE_FILE_PROVIDER_AUTHORITY_SUFFIX.
     */
    internal fun updateFileProviderAuthority(packageName: String): String {
        return packageName + UPDATE_FILE_PROVIDER_AUTHORITY_SUFFIX
    }

    /** 校验升级安装包：包名、versionCode、服务端下发的目标版本以及签名必须满足预期。 */
    fun validateUpgradeApk(
        context: Context,
        apkFilePath: String,
        expectedVersionCode: Int
    ): UpgradeApkCheckResult {
        // Checks run in order and the first failure returns at once, so the message names the
        // first rule the APK breaks.
        val apkFile = File(apkFilePath)
        if (!apkFile.exists() || !apkFile.isFile || apkFile.length() <= 0L) {
            return UpgradeApkCheckResult(false, "安装包不存在或为空")
        }

        val packageManager = context.packageManager
        // The archive is parsed with the signing flags so that its certificates are available for
        // the comparison at the end; a parse failure yields null.
        val archiveInfo = getPackageArchiveInfo(packageManager, apkFilePath)
            ?: return UpgradeApkCheckResult(false, "安装包解析失败")
        // The APK must declare exactly the running app's package name.
        if (archiveInfo.packageName != context.packageName) {
            return UpgradeApkCheckResult(false, "安装包包名不一致")
        }

        val apkVersionCode = getVersionCode(archiveInfo)
        val installedPackageInfo = getInstalledPackageInfo(
            packageManager,
            context.packageName
        ) ?: return UpgradeApkCheckResult(false, "当前应用信息读取失败")
        val currentVersionCode = getVersionCode(installedPackageInfo)
        // The APK's version code is compared with the installed one through
        // VersionChecker.isVersionAtLeast; a false result rejects the APK.
        if (!VersionChecker.isVersionAtLeast(apkVersionCode, currentVersionCode)) {
            return UpgradeApkCheckResult(false, "安装包版本低于当前版本")
        }
        // Exact match is required: with apkVersionCode 120, an expected value of 120 passes and
        // 121 is rejected, even though the APK is newer than the current version.
        if (apkVersionCode != expectedVersionCode.toLong()) {
            return UpgradeApkCheckResult(false, "安装包版本与服务器下发版本不一致")
        }

        // An empty set means no signatures could be read or every digest failed. That case is
        // rejected separately from a mismatch.
        val installedCertificates = certificateDigests(installedPackageInfo)
        val apkCertificates = certificateDigests(archiveInfo)
        if (installedCertificates.isEmpty() || apkCertificates.isEmpty()) {
            return UpgradeApkCheckResult(false, "安装包签名读取失败")
        }
        // Passing needs only one shared digest. On P and later, with a single signer, the sets
        // include the signing-certificate history, so an APK whose history is [A, B] still matches
        // an installed app signed with A.
        if (installedCertificates.intersect(apkCertificates).isEmpty()) {
            return UpgradeApkCheckResult(false, "安装包签名不一致")
        }

        // Reached only when every check above has passed; the message stays empty.
        return UpgradeApkCheckResult(true)
    }

    /**
     * `message` is empty on success and holds the failure reason on rejection.
     */
    data class UpgradeApkCheckResult(val success: Boolean, val message: String = "")

    /**
     * On Android P and later, longVersionCode also carries versionCodeMajor in its high 32 bits;
     * below P the int versionCode is widened to Long.
     */
    @Suppress("DEPRECATION")
    private fun getVersionCode(packageInfo: PackageInfo): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * Uses GET_SIGNING_CERTIFICATES on P and later and the deprecated GET_SIGNATURES below P,
     * matching the fields certificateDigests reads.
     */
    private fun getPackageArchiveInfo(packageManager: PackageManager, apkFilePath: String): PackageInfo? {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else
            PackageManager.GET_SIGNATURES
        return packageManager.getPackageArchiveInfo(apkFilePath, flags)
    }

    /**
     * Uses the same flag choice as getPackageArchiveInfo so both PackageInfo objects carry
     * comparable signature data. Any exception is logged and turned into null.
     */
    private fun getInstalledPackageInfo(
        packageManager: PackageManager,
        packageName: String
    ): PackageInfo? {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else
            PackageManager.GET_SIGNATURES
        return try {
            packageManager.getPackageInfo(packageName, flags)
        } catch (e: Exception) {
            Logger.e(TAG, "读取当前应用信息失败: ${e.message}", e)
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun certificateDigests(packageInfo: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A missing signingInfo yields an empty set, which validateUpgradeApk reports as a
            // signature read failure.
            val signingInfo = packageInfo.signingInfo ?: return emptySet()
            // With multiple signers the platform gives no certificate history, so only the current
            // content signers are used.
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners ?: emptyArray()
            } else {
                // With a single signer, the history includes the current certificate plus earlier
                // rotated ones; the content signers are the fallback if the history is null.
                signingInfo.signingCertificateHistory ?: signingInfo.apkContentsSigners ?: emptyArray()
            }
        } else {
            packageInfo.signatures ?: emptyArray()
        }
        // Each certificate's bytes are hashed with SHA-256 and turned into 64 lowercase hex
        // characters. For example, byte -1 is masked to 0xff and becomes "ff", and byte 10 becomes
        // "0a". Entries that fail to hash are dropped, and toSet merges duplicates.
        return signatures.mapNotNull { signature ->
            try {
                val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                digest.joinToString(separator = "") { byte ->
                    "%02x".format(byte.toInt() and 0xff)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "计算签名摘要失败: ${e.message}", e)
                null
            }
        }.toSet()
    }

    private fun buildApkInstallIntent(context: Context, action: String, apkUri: Uri): Intent {
        return Intent(action).apply {
            // `flags =` replaces every earlier flag, so the read grant must be added after it; in
            // the reverse order the grant would be lost.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in clipData as well as in data lets the read grant reach the
            // installer through the clip.
            clipData = ClipData.newUri(context.contentResolver, "apk", apkUri)
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        }
    }

    /**
     * The guard is paused before startActivity, so the pause stays in effect even if the start
     * then throws. Any exception, such as no activity handling the action, returns false.
     */
    private fun startInstallIntent(context: Context, intent: Intent): Boolean {
        return try {
            pauseReturnGuardForInstall()
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Logger.e("installApk", "打开安装器失败: action=${intent.action}, error=${e.message}")
            false
        }
    }

    /** 系统安装会短暂跳开应用，暂停返回保护。 */
    private fun pauseReturnGuardForInstall() {
        // Uses the fixed five-minute INSTALL_GUARD_PAUSE_MS from above.
        AppReturnGuard.pauseForMaintenance(INSTALL_GUARD_PAUSE_MS)
    }

    /**
     * 通过 pm install 静默安装，需要root权限或系统应用
     *
     * @param filePath   apk文件路径
     *
     * @param pmParams   安装参数
     *
     * @return 安装结果状态码
     */
    @JvmOverloads
    fun installSilent(
        context: Context,
        filePath: String?,
        pmParams: String? = " -r ${getInstallLocationParams()}"
    ): Int {
        //1. 先判断文件是否存在
        if (filePath.isNullOrEmpty() || File(filePath).length() <= 0 || !File(filePath).exists() || !File(filePath).isFile) {
            // Rejects a null or empty path, a zero-length file, a missing path, or a path that is
            // not a regular file. In every case no command is run.
            return INSTALL_FAILED_INVALID_URI
        }

        //2. install的路径可以用 file://path/xx.apk 也可以直接用 path/xx.apk
        val command = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install ${pmParams ?: ""} ${filePath.replace(" ", "\\ ")}"
        // The default pmParams is built at call time and runs getInstallLocation each time. With
        // internal location and path "/sdcard/a b.apk", the command becomes "...pm install  -r -f
        // /sdcard/a\ b.apk"; only spaces are escaped. The second argument is true only when this
        // app is not a system app.
        val result = ShellUtils.execCommand(command, !isSystemApplication(context), true)
        // These checks are case-sensitive and cover only "Success" and "success"; any match
        // returns before stderr is inspected.
        result.successMsg?.run {
            if (contains("Success")) {
                return INSTALL_SUCCEEDED
            } else if (contains("success")) {
                return INSTALL_SUCCEEDED
            }
        }
        Log.e(TAG, "installSilent successMsg:${result.successMsg}, ErrorMsg:${result.errorMsg}")

        // Stderr is scanned for the token names in the order listed, and the first match wins. For
        // example, "Failure [INSTALL_FAILED_OLDER_SDK]" maps to -12.
        return result.errorMsg?.run {
            when {
                contains("INSTALL_FAILED_ALREADY_EXISTS") -> INSTALL_FAILED_ALREADY_EXISTS

                contains("INSTALL_FAILED_INVALID_APK") -> INSTALL_FAILED_INVALID_APK

                contains("INSTALL_FAILED_INVALID_URI") -> INSTALL_FAILED_INVALID_URI

                contains("INSTALL_FAILED_INSUFFICIENT_STORAGE") -> INSTALL_FAILED_INSUFFICIENT_STORAGE

                contains("INSTALL_FAILED_DUPLICATE_PACKAGE") -> INSTALL_FAILED_DUPLICATE_PACKAGE

                contains("INSTALL_FAILED_NO_SHARED_USER") -> INSTALL_FAILED_NO_SHARED_USER

                contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE") -> INSTALL_FAILED_UPDATE_INCOMPATIBLE

                contains("INSTALL_FAILED_SHARED_USER_INCOMPATIBLE") -> INSTALL_FAILED_SHARED_USER_INCOMPATIBLE

                contains("INSTALL_FAILED_MISSING_SHARED_LIBRARY") -> INSTALL_FAILED_MISSING_SHARED_LIBRARY

                contains("INSTALL_FAILED_REPLACE_COULDNT_DELETE") -> INSTALL_FAILED_REPLACE_COULDNT_DELETE

                contains("INSTALL_FAILED_DEXOPT") -> INSTALL_FAILED_DEXOPT

                contains("INSTALL_FAILED_OLDER_SDK") -> INSTALL_FAILED_OLDER_SDK

                contains("INSTALL_FAILED_CONFLICTING_PROVIDER") -> INSTALL_FAILED_CONFLICTING_PROVIDER

                contains("INSTALL_FAILED_NEWER_SDK") -> INSTALL_FAILED_NEWER_SDK

                contains("INSTALL_FAILED_TEST_ONLY") -> INSTALL_FAILED_TEST_ONLY

                contains("INSTALL_FAILED_CPU_ABI_INCOMPATIBLE") -> INSTALL_FAILED_CPU_ABI_INCOMPATIBLE

                contains("INSTALL_FAILED_MISSING_FEATURE") -> INSTALL_FAILED_MISSING_FEATURE

                contains("INSTALL_FAILED_CONTAINER_ERROR") -> INSTALL_FAILED_CONTAINER_ERROR

                contains("INSTALL_FAILED_INVALID_INSTALL_LOCATION") -> INSTALL_FAILED_INVALID_INSTALL_LOCATION

                contains("INSTALL_FAILED_MEDIA_UNAVAILABLE") -> INSTALL_FAILED_MEDIA_UNAVAILABLE

                contains("INSTALL_FAILED_VERIFICATION_TIMEOUT") -> INSTALL_FAILED_VERIFICATION_TIMEOUT

                contains("INSTALL_FAILED_VERIFICATION_FAILURE") -> INSTALL_FAILED_VERIFICATION_FAILURE

                contains("INSTALL_FAILED_PACKAGE_CHANGED") -> INSTALL_FAILED_PACKAGE_CHANGED

                contains("INSTALL_FAILED_UID_CHANGED") -> INSTALL_FAILED_UID_CHANGED

                contains("INSTALL_PARSE_FAILED_NOT_APK") -> INSTALL_PARSE_FAILED_NOT_APK

                contains("INSTALL_PARSE_FAILED_BAD_MANIFEST") -> INSTALL_PARSE_FAILED_BAD_MANIFEST

                contains("INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION") -> INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION

                contains("INSTALL_PARSE_FAILED_NO_CERTIFICATES") -> INSTALL_PARSE_FAILED_NO_CERTIFICATES

                contains("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES") -> INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES

                contains("INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING") -> INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING

                contains("INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME") -> INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME

                contains("INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID") -> INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID

                contains("INSTALL_PARSE_FAILED_MANIFEST_MALFORMED") -> INSTALL_PARSE_FAILED_MANIFEST_MALFORMED

                contains("INSTALL_PARSE_FAILED_MANIFEST_EMPTY") -> INSTALL_PARSE_FAILED_MANIFEST_EMPTY

                // Unrecognised stderr text and null stderr both end in INSTALL_FAILED_OTHER
                // (-1000000).
                contains("INSTALL_FAILED_INTERNAL_ERROR") -> INSTALL_FAILED_INTERNAL_ERROR

                else -> INSTALL_FAILED_OTHER
            }
        } ?: INSTALL_FAILED_OTHER
    }

    /**
     * 安装 APK 文件
     *
     * @param fileName 文件名
     *
     * @return 安装是否成功
     */
    fun installApp(context: Context, fileName: String): Boolean {
        // 校验文件是否存在且非空
        val file = File(fileName)
        // Returns false before any command when the file is missing, is not a regular file, or is
        // empty.
        if (!file.exists() || !file.isFile || file.length() <= 0) {
            Logger.e(TAG, "安装失败: APK文件不存在或为空 - $fileName")
            return false
        }

        // The model is uppercased with Locale.ROOT, so "syw2" also matches. These devices skip the
        // system-app check and go straight to the helper-pipe install.
        if (Build.MODEL.uppercase(Locale.ROOT) == "SYW2" || DeviceUtil.isWcFaceDevice()) {
            return installSlient(fileName)
        }

        // System apps try the ShellUtils pm path first; other apps depend on a helper binary being
        // present.
        val isSystem = isSystemApplication(context)
        // 执行安装
        return if (isSystem) {
            // 系统应用先尝试 pm 静默安装；若失败，再走厂商/root 命令兜底
            val result = installSilent(context, fileName)
            if (result == INSTALL_SUCCEEDED) {
                true
            } else {
                Logger.w(TAG, "系统应用静默安装失败: code=$result，尝试厂商/root命令兜底")
                // The fallback runs only when a helper binary exists; the `&&` short-circuit skips
                // spawning anything otherwise.
                silentInstallCommand() != null && installSlient(fileName)
            }
        } else {
            // 普通应用仅允许具备实际授权命令的环境尝试静默安装；
            // 标准安卓 7+ 设备无法对普通应用执行静默安装，直接返回失败，需手动安装。
            if (silentInstallCommand() != null) {
                // This path is taken whenever a helper binary exists, regardless of Android
                // version.
                installSlient(fileName)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The message records the device model and Android release, since returning false
                // here means the caller must use installApkManual.
                Logger.w(TAG, "当前设备无静默安装能力，需手动安装: ${Build.MODEL} android${Build.VERSION.RELEASE}")
                false
            } else {
                // Reached only below Android N without a helper. install() may still go silent
                // through a ShellUtils root check, or else returns success once the installer UI
                // opens.
                install(context, fileName) == INSTALL_SUCCEEDED
            }
        }

    }

    /**
     * 普通应用安装，打开安装器
     *
     * @return
     */
    fun installNormal(context: Context, filePath: String): Boolean {
        // Unlike installApkManual, this path sets no read grant and uses a raw file URI. Within
        // this file, installApp reaches it only through install() below Android N.
        val i = Intent(Intent.ACTION_VIEW)
        val file = File(filePath)
        // Returns false without starting anything for a missing, non-regular or empty file.
        if (!file.exists() || !file.isFile || file.length() <= 0) {
            return false
        }
        i.setDataAndType(
                Uri.parse("file://$filePath"),
                "application/vnd.android.package-archive"
        )
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            // Pausing happens before the start so that leaving the app for the installer is
            // covered, even if the start then fails.
            pauseReturnGuardForInstall()
            context.startActivity(i)
            true
        } catch (e: Exception) {
            Logger.e(TAG, "打开低版本安装器失败: ${e.message}", e)
            false
        }
    }

    /** 通过 bkcmd、ubiot 或 su 授权命令执行 pm install -r 静默安装。调用前需确认安装包文件存在。 */
    fun installSlient(apkPath: String): Boolean {
        //1. 先判断文件是否存在
        if (apkPath.isBlank()) {
            // Each invalid-input case logs its own message so the cause can be told apart in logs.
            Logger.e(TAG, "静默安装失败: APK路径为空")
            return false
        }
        val apkFile = File(apkPath)
        if (!apkFile.exists() || !apkFile.isFile) {
            Logger.e(TAG, "静默安装失败: APK文件不存在或不是文件 - $apkPath")
            return false
        }
        if (apkFile.length() <= 0) {
            Logger.e(TAG, "静默安装失败: APK文件大小为0 - $apkPath")
            return false
        }

        //2. install的路径可以用 file://path/xx.apk 也可以直接用  path/xx.apk
        val command = "pm install -r ${apkPath.replace(" ", "\\ ")}"
        // The helper is resolved after the file checks, so the helper's presence is checked only
        // for an APK that passed them.
        val slientInstallCommand = silentInstallCommand()
        if (slientInstallCommand == null) {
            Logger.e(TAG, "静默安装失败: 未检测到可用授权命令")
            return false
        }
        var process: Process? = null
        return try {
            // Only the bare helper name is passed, so exec finds it through the process PATH, not
            // through the /system paths that were checked.
            process = Runtime.getRuntime().exec(slientInstallCommand)

            val print = DataOutputStream(process.outputStream)
            print.use { it.apply {
                // write(toByteArray()) sends the path as UTF-8 bytes, while writeBytes, used for
                // the lines after it and in execShellCmd, keeps only the low byte of each char.
                write(command.toByteArray())
                writeBytes("\n")
                writeBytes("exit\n")
                flush()
            } }

            val exitCode = process.waitFor()
            // A read failure turns into an empty string, so the exit code alone then decides the
            // result.
            val successMsg = try {
                process.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Logger.e(TAG, "读取成功消息失败: ${e.message}")
                ""
            }
            val errorMsg = try {
                process.errorStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                Logger.e(TAG, "读取错误消息失败: ${e.message}")
                ""
            }
            
            // Same rule as execShellCmd: exit code 0 or "success" in any letter case in stdout.
            val result = exitCode == 0 || successMsg.contains("Success", ignoreCase = true)
                    || successMsg.contains("success", ignoreCase = true)
            
            if (!result) {
                Logger.e(TAG, "静默安装失败: exitCode=$exitCode, successMsg=$successMsg, errorMsg=$errorMsg")
            } else {
                Logger.i(TAG, "静默安装成功: $apkPath")
            }
            
            result
        } catch (e: Exception) {
            Logger.e(TAG, "静默安装异常: ${e.message}", e)
            false
        } finally {
            try {
                // The process is destroyed on every path; errors from destroy are only logged.
                process?.destroy()
            } catch (e: Exception) {
                Logger.e(TAG, "销毁进程失败: ${e.message}")
            }
        }
    }

    /**
     * 通过 pm uninstall 静默卸载
     *
     * @param packageName   包名
     *
     * @param isKeepData    是否保留数据
     *
     * @return 卸载结果状态码
     */
    @JvmOverloads
    fun uninstallSilent(context: Context, packageName: String?, isKeepData: Boolean = true): Int {
        // A null or empty name returns DELETE_FAILED_INVALID_PACKAGE without running a command.
        if (packageName.isNullOrEmpty()) {
            return DELETE_FAILED_INVALID_PACKAGE
        }

        // With isKeepData true, "-k" keeps the app's data and cache directories. For example,
        // "com.x" gives "... pm uninstall -k com.x"; only spaces in the name are escaped.
        val command = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall" +
                (if (isKeepData) " -k " else " ") +
                packageName.replace(" ", "\\ ")
        val result = ShellUtils.execCommand(
                command,
                !isSystemApplication(context),
                true
        )
        // Success is detected only from stdout containing "Success" or "success".
        result.successMsg?.run {
            if (contains("Success")) {
                return DELETE_SUCCEEDED
            } else if (contains("success")) {
                return DELETE_SUCCEEDED
            }
        }
        Log.e(TAG, "uninstallSilent successMsg:${result.successMsg}, ErrorMsg:${result.errorMsg}")

        // Only "Permission denied" in stderr gets its own code; any other text, or null stderr,
        // gives DELETE_FAILED_INTERNAL_ERROR.
        return result.errorMsg?.run {
            when {
                contains("Permission denied") -> DELETE_FAILED_PERMISSION_DENIED

                else -> DELETE_FAILED_INTERNAL_ERROR
            }
        } ?: DELETE_FAILED_INTERNAL_ERROR
    }

    /**
     * 卸载App
     *
     * @param packageName   包名
     *
     * @return
     */
    fun uninstallNormal(context: Context, packageName: String?): Boolean {
        // The elvis return narrows packageName to non-null for the code below.
        packageName?: return false
        if (packageName.isEmpty()) {
            return false
        }
        // Opens the system uninstall confirmation. Returning true means the dialog was launched,
        // not that the app was removed, and startActivity exceptions propagate to the caller.
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    /**
     * The overloads chain context to its packageName and then to the PackageManager; a null
     * context yields false at each level.
     */
    fun isSystemApplication(context: Context?): Boolean {
        return context?.run {
            // This `return` inside `run` exits isSystemApplication directly with the inner result.
            return isSystemApplication(context, context.packageName)
        } ?: false
    }

    fun isSystemApplication(context: Context?, packageName: String): Boolean {
        return context?.run {
            isSystemApplication(packageManager, packageName)
        } ?: false
    }

    /**
     * 判断是否为系统应用
     *
     * @param packageManager
     *
     * @param packageName
     *
     * @return
     */
    fun isSystemApplication(packageManager: PackageManager?, packageName: String?): Boolean {

        return when {
            packageManager != null && !packageName.isNullOrEmpty() -> {
                try {

                    packageManager.getApplicationInfo(packageName, 0).run {
                        // Infix `and` binds tighter than `>`, so this reads (flags and
                        // FLAG_SYSTEM) > 0, true when the system bit is set.
                        flags and ApplicationInfo.FLAG_SYSTEM > 0
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    false
                }
            }
            else -> false
        }
    }

    /**
     * 是否前台显示
     *
     * @param context
     *
     * @param packageName
     *
     * @return
     */
    fun isTopActivity(context: Context?, packageName: String): Boolean? {
        // Returns null in three cases: a null context, an empty package name, or an empty task
        // list. Only a successful comparison gives true or false.
        return when {
            context != null && packageName.isNotEmpty() -> {
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Only the single most recent task is requested, and its topActivity is compared.
                // An exception while reading it gives false, not null.
                activityManager.getRunningTasks(1)?.run {
                    when {
                        isNotEmpty() -> {
                            try {
                                packageName == get(0).topActivity?.packageName
                            } catch (e: Exception) {
                                e.printStackTrace()
                                false
                            }
                        }
                        else -> null
                    }

                }
            }
            else -> null
        }
    }

    /**
     * 打开指定应用详情设置界面
     */
    fun startInstalledAppDetails(context: Context, packageName: String) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the settings screen.
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", packageName, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Mirrors install(): silent pm uninstall for system apps or when root is reported; otherwise
     * the uninstall dialog, whose launch counts as DELETE_SUCCEEDED.
     */
    fun uninstall(context: Context, packageName: String): Int {
        val isSystem = isSystemApplication(context)
        return if (isSystem || ShellUtils.checkRootPermission()) {
            uninstallSilent(context, packageName)
        } else {
            if (uninstallNormal(context, packageName)) DELETE_SUCCEEDED else DELETE_FAILED_INVALID_PACKAGE
        }
    }

    /**
     * Maps the current location to pm install flags: internal gives "-f", external gives "-s", and
     * auto gives an empty string, which adds no flag.
     */
    private fun getInstallLocationParams(): String {
        val location = getInstallLocation()

        return when (location) {
            APP_INSTALL_INTERNAL -> "-f"
            APP_INSTALL_EXTERNAL -> "-s"
            else -> ""
        }
    }

    /**
     * Checks in fixed priority: bkcmd, then ubiot, then su, each in /system/xbin before
     * /system/bin. It returns the bare name of the first found, or null if none exists.
     */
    private fun silentInstallCommand(): String? {
        return when {
            FileUtil.fileIsExists("/system/xbin/bkcmd") ||
                FileUtil.fileIsExists("/system/bin/bkcmd") -> "bkcmd"
            FileUtil.fileIsExists("/system/xbin/ubiot") ||
                FileUtil.fileIsExists("/system/bin/ubiot") -> "ubiot"
            FileUtil.fileIsExists("/system/xbin/su") ||
                FileUtil.fileIsExists("/system/bin/su") -> "su"
            else -> null
        }
    }
}
