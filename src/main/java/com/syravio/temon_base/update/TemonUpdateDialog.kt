/*
 * Shows an upgrade dialog that downloads a new APK, checks it and installs it, all driven by a
 * request packed into the fragment arguments. `newInstance` turns the relative download delay and
 * countdown seconds into absolute timestamps, so `initView` can work out the remaining wait and
 * countdown from the current time. The download job sets `downloadPath`, which is then read by the
 * install step and by the install button. The job runs cleanup, then download, then validation,
 * then a shell install, falling back to a manual install if that fails. `onDestroyView` cancels
 * the timer and both jobs.
 */
package com.syravio.temon_base.update

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.syravio.temon_base.R
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_base.helper.util.FileDownloadUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.update.PackageUtils
import com.syravio.temon_base.model.bean.AGA
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.syravio.temon_base.databinding.DialogTemonUpdateBinding
import unnamed.StoragePaths
import unnamed.UpgradeRequest
import unnamed.showFragmentResToast
import unnamed.showFragmentToast

/**
 * 升级弹窗 Fragment。
 *
 * 负责展示版本信息、启动下载进度、执行下载完成后的 APK 校验，并在条件满足时触发安装。
 *
 * 对外依赖：
 * - [UpgradeRequest] 中的版本号、下载链接、升级包名、倒计时秒数与可选启动延迟；
 * - `versionCode` 必须为正整数，`url` 必须非空白；
 * - [PackageUtils] 的 APK 校验和安装能力。
 *
 * 配置位置：下载目录为 [StoragePaths.getVersionDir]，日志标记为 `"TemonUpdateDialog"`。
 */
class TemonUpdateDialog : BaseDialogFragment<DialogTemonUpdateBinding>(
    BaseDialogFragment.DialogPosition.CENTER,
    canceledOnTouchOutside = false
) {

    override fun getDialogStyleId(): Int = R.style.BaseDialogStyle

    /**
     * Started only when a positive number of seconds remains; when it finishes it closes the
     * dialog.
     */
    private var countdownTimer: CountDownTimer? = null
    private var downloadJob: Job? = null
    private var installJob: Job? = null
    /**
     * Stays null until `downloadPackageAndInstall` builds it, and until then the install button
     * does nothing.
     */
    private var downloadPath: String? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogTemonUpdateBinding {
        return DialogTemonUpdateBinding.inflate(inflater, container, false)
    }

    override fun initListener() {
        // The countdown button also closes the dialog early, and it shows the seconds left while a
        // countdown runs.
        binding.countdownButton.setOnClickListener {
            dismissAllowingStateLoss()
        }

        // Opens the manual installer again for the downloaded file; the button becomes visible
        // only through `showInstallButton`.
        binding.installButton.setOnClickListener {
            downloadPath?.let { path ->
                PackageUtils.installApkManual(requireContext(), path)
            }
        }
    }

    override fun initView() {
        // Null when the arguments are missing, the version code is not positive or the URL is
        // blank; the dialog then closes without downloading.
        val request = readRequest()
        if (request == null) {
            dismissAllowingStateLoss()
            return
        }
        binding.versionText.text = getString(R.string.temon_update_version_format, request.info.vsNo)

        downloadJob = lifecycleScope.launch {
            // The argument holds an absolute start time. For example, created at 1000 with a 5000
            // ms delay it stores 6000, so a view built at 4000 waits 2000 ms, and one built after
            // 6000 waits 0.
            val delayMillis = requireArguments().getLong(ARG_DOWNLOAD_START_AT)
                .minus(System.currentTimeMillis())
                .coerceAtLeast(0L)
            delay(delayMillis)
            downloadPackageAndInstall(request)
        }

        // A deadline of 0 means no countdown: `remainingSeconds` returns 0 and the dialog stays
        // open. A positive deadline that has already passed closes the dialog at once.
        val deadline = requireArguments().getLong(ARG_COUNTDOWN_DEADLINE)
        val remainingSeconds = remainingSeconds(deadline, System.currentTimeMillis())
        if (remainingSeconds > 0) {
            startCountdown(remainingSeconds)
        } else if (deadline > 0L) {
            dismissAllowingStateLoss()
        }
    }

    private suspend fun downloadPackageAndInstall(request: UpgradeRequest) {
        val url = request.info.url?.trim() ?: return
        // The name depends only on the version code, so version 120 gives temon_v120.apk, and
        // `deleteOldPackages` keeps exactly this name.
        val fileName = "temon_v${request.info.vsNo}.apk"
        downloadPath = "${StoragePaths.versionDir}/$fileName"

        // Older packages are removed off the main thread before the download; if any removal
        // fails, the dialog closes and nothing is downloaded.
        val deleteResult = withContext(Dispatchers.IO) {
            deleteOldPackages(File(StoragePaths.versionDir), fileName)
        }
        if (!deleteResult) {
            Logger.e(TAG, "Failed to delete existing upgrade packages")
            showFragmentResToast(R.string.temon_update_cleanup_failed)
            dismissAllowingStateLoss()
            return
        }

        // `downloadPath` was set just above, so `orEmpty` never applies here. Success moves on to
        // validation and install, while failure logs, shows a toast and closes.
        FileDownloadUtil.downloadFile(
            url,
            downloadPath.orEmpty(),
            onProgress = { progress ->
                binding.progressText.text = "$progress%"
                binding.progressBar.progress = progress
            },
            onSuccess = {
                showFragmentResToast(R.string.temon_update_download_success)
                installDownloadedApk(request)
            },
            onFailure = { error ->
                Logger.e(TAG, "Download failed: ${error.message}")
                showFragmentToast(
                    getString(R.string.temon_update_download_failed, error.message.orEmpty())
                )
                dismissAllowingStateLoss()
            }
        )
    }

    private fun installDownloadedApk(request: UpgradeRequest) {
        val path = downloadPath ?: return
        // Cancels any earlier install attempt so that two validations of the same file never run
        // at once.
        installJob?.cancel()
        installJob = lifecycleScope.launch {
            val context = requireContext()
            val validation = withContext(Dispatchers.IO) {
                // Checks the file against the requested version code; the checks themselves and
                // the failure message come from `PackageUtils`.
                PackageUtils.validateUpgradeApk(context, path, request.info.vsNo)
            }
            if (!validation.success) {
                Logger.e(TAG, "APK validation failed: ${validation.message}")
                withContext(Dispatchers.IO) {
                    val file = File(path)
                    // Removes the rejected file; this counts as done when the file is already
                    // missing, and the Boolean result is not used.
                    !file.exists() || file.delete()
                }
                showFragmentToast(validation.message)
                dismissAllowingStateLoss()
                return@launch
            }

            val installByShell = withContext(Dispatchers.IO) {
                PackageUtils.installApp(context.applicationContext, path)
            }
            // After a shell install succeeds, the button appears only after 10 seconds. After it
            // fails, the button appears at once and the manual installer opens.
            if (installByShell) {
                // Runs in `lifecycleScope`, so this wait ends without showing the button if the
                // view is destroyed.
                delay(10_000)
                showInstallButton()
            } else {
                showFragmentResToast(R.string.temon_update_auto_install_failed)
                showInstallButton()
                PackageUtils.installApkManual(context, path)
            }
        }
    }

    private fun readRequest(): UpgradeRequest? {
        val bundle = arguments ?: return null
        val versionCode = bundle.getInt(ARG_VERSION_CODE)
        val url = bundle.getString(ARG_URL)
        if (versionCode <= 0 || url.isNullOrBlank()) return null

        val version = AGA().apply {
            vsNo = versionCode
            vsName = bundle.getString(ARG_VERSION_NAME)
            vsDesc = bundle.getString(ARG_VERSION_DESCRIPTION)
            this.url = url
        }
        // Timing fields are zero because `initView` reads the absolute timestamps from the
        // arguments instead. A missing app name becomes an empty string.
        return UpgradeRequest(
            info = version,
            expectedAppName = bundle.getString(ARG_EXPECTED_APP_NAME) ?: "",
            countdownSeconds = 0,
            downloadDelayMillis = 0L
        )
    }

    private fun showInstallButton() {
        // Guards against the fragment being detached after the 10-second wait or the callbacks.
        if (isAdded) {
            binding.installButton.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        // Stops the timer and jobs before the view goes away, so that no later tick or callback
        // touches `binding`.
        countdownTimer?.cancel()
        countdownTimer = null
        downloadJob?.cancel()
        downloadJob = null
        installJob?.cancel()
        installJob = null
        super.onDestroyView()
    }

    fun startCountdown(seconds: Int) {
        // `seconds * 1000L` keeps the math in Long. Each tick shows whole seconds rounded down, so
        // 2500 ms left shows "2s".
        countdownTimer = object : CountDownTimer(seconds * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                binding.countdownButton.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                if (isAdded) {
                    dismissAllowingStateLoss()
                }
            }
        }.start()
    }

    companion object {
        private const val TAG = "TemonUpdateDialog"
        private const val ARG_VERSION_CODE = "version_code"
        private const val ARG_VERSION_NAME = "version_name"
        private const val ARG_VERSION_DESCRIPTION = "version_description"
        private const val ARG_URL = "url"
        private const val ARG_EXPECTED_APP_NAME = "expected_app_name"
        private const val ARG_COUNTDOWN_DEADLINE = "countdown_deadline"
        private const val ARG_DOWNLOAD_START_AT = "download_start_at"

        /**
         * 创建升级弹窗实例。
         *
         * 版本号、版本名、升级说明和下载地址会通过 Fragment 参数传递。
         */
        fun newInstance(request: UpgradeRequest): TemonUpdateDialog {
            // One `now` is used for both timestamps so they share the same base time.
            val now = System.currentTimeMillis()
            return TemonUpdateDialog().apply {
                arguments = Bundle().apply {
                    putInt(ARG_VERSION_CODE, request.info.vsNo)
                    putString(ARG_VERSION_NAME, request.info.vsName)
                    putString(ARG_VERSION_DESCRIPTION, request.info.vsDesc)
                    putString(ARG_URL, request.info.url)
                    putString(ARG_EXPECTED_APP_NAME, request.expectedAppName)
                    // A negative delay is clamped, so the download starts at creation time.
                    putLong(ARG_DOWNLOAD_START_AT, now + request.downloadDelayMillis.coerceAtLeast(0L))
                    putLong(ARG_COUNTDOWN_DEADLINE, computeDeadline(request.countdownSeconds, now))
                }
            }
        }

        /**
         * 根据倒计时截止时间计算剩余秒数（向上取整）。
         *
         * 截止时间不大于零或已过截止时间时返回零。
         */
        fun remainingSeconds(deadlineMillis: Long, nowMillis: Long): Int {
            // A zero or negative deadline means there is no countdown.
            if (deadlineMillis <= 0L) return 0
            val remaining = (deadlineMillis - nowMillis).coerceAtLeast(0L)
            // Rounds up, so 1500 ms left gives 2, 1 ms gives 1 and exactly 3000 ms gives 3.
            return ceil(remaining / 1000.0).toInt()
        }

        /**
         * 根据倒计时秒数和当前时间计算截止时间。
         *
         * 倒计时秒数不大于零时返回零。
         */
        fun computeDeadline(seconds: Int, nowMillis: Long): Long {
            if (seconds <= 0) return 0L
            // For example, 30 seconds at now = 1000 gives 31000; a value of 0 tells the caller
            // there is no countdown.
            return nowMillis + seconds * 1000L
        }

        /**
         * 删除版本目录下以 `temon_v` 开头、`.apk` 结尾的旧升级安装包，保留 `keepFileName`。
         *
         * 目录不存在时返回 true；任一安装包删除失败时返回 false。
         */
        fun deleteOldPackages(directory: File, keepFileName: String?): Boolean {
            if (!directory.exists()) return true
            // A path that exists but is not a directory counts as a failure, and so does a null
            // result from `listFiles`.
            if (!directory.isDirectory) return false
            val files = directory.listFiles() ?: return false
            var allDeleted = true
            for (file in files) {
                // Only names matching temon_v*.apk are touched, and a null `keepFileName` keeps
                // none of them. A matching entry that is not a regular file, or that cannot be
                // deleted, marks a failure, but the loop still goes through the rest.
                if (file.name != keepFileName && file.name.startsWith("temon_v") && file.name.endsWith(".apk") && (!file.isFile || !file.delete())) {
                    allDeleted = false
                }
            }
            return allDeleted
        }
    }
}
