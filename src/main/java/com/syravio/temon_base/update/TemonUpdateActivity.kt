/*
 * Runs one in-app upgrade. It reads the request from intent extras, waits until a scheduled start
 * time, downloads the APK, validates it and tries a silent install, falling back to the system
 * installer. A countdown coroutine on the cancel button works as a no-data timeout: each download
 * data callback resets lastDataElapsed, and if no data arrives for timeoutMillis the page
 * finishes. A finished download sets downloadDone, stops the countdown and starts the install job.
 * createIntent and parseRequest must use the same extra keys.
 */
package com.syravio.temon_base.update

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.syravio.temon_base.R
import com.syravio.temon_base.base.SimpleActivity
import com.syravio.temon_base.helper.util.FileDownloadUtil
import com.syravio.temon_base.helper.util.update.PackageUtils
import com.syravio.temon_base.model.bean.AGA
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ApkPreserver
import unnamed.StoragePaths
import unnamed.InsightLogger
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.databinding.UpdateBinding
import unnamed.UpdateTrace
import unnamed.UpgradeRequest

class TemonUpdateActivity : SimpleActivity<UpdateBinding>() {

    /**
     * Each job is cancelled before it is replaced, so at most one countdown, download and install
     * coroutine runs at a time.
     */
    private var countdownJob: Job? = null
    private var downloadJob: Job? = null
    private var installJob: Job? = null
    /**
     * Set by downloadUpgrade before the download starts, and read later by scheduleInstall and the
     * install button; while it is null the button does nothing.
     */
    private var apkPath: String? = null
    /**
     * Zero disables the countdown; otherwise it is countdownSeconds times 1000, so the default of
     * 600 gives 600000 ms.
     */
    private var timeoutMillis = 0L

    @Volatile
    private var lastDataElapsed = 0L

    /**
     * Once true, the countdown loop leaves at its next check, so a finished download can no longer
     * hit the no-data timeout.
     */
    @Volatile
    private var downloadDone = false

    override fun getViewBinding(): UpdateBinding = UpdateBinding.inflate(layoutInflater)

    override fun initEventAndData() {
        UpdateTrace.markStart()

        setFinishOnTouchOutside(false)

        // A missing or non-positive version code, or a blank URL, gives null, and the page closes
        // before any job starts.
        val request = parseRequest(intent)
        if (request == null) {
            InsightLogger.warn("[UPDATE]", "升级页面参数无效")
            finish()
            return
        }

        binding.versionText.text = getString(R.string.temon_update_version_format, request.info.vsNo)
        binding.cancelButton.setOnClickListener {
            InsightLogger.info("[UPDATE]", "用户取消升级: version=${request.info.vsNo}")
            finish()
        }
        binding.installButton.setOnClickListener {
            apkPath?.let { path -> PackageUtils.installApkManual(this, path) }
        }

        timeoutMillis = if (request.countdownSeconds > 0) request.countdownSeconds * 1000L else 0L
        // Starting the clock here gives the download the full timeout to deliver its first bytes,
        // including any scheduled start delay.
        lastDataElapsed = SystemClock.elapsedRealtime()
        startCountdown()

        // 等到 download_start_at 指定的时间再开始下载
        val downloadStartAt = intent.getLongExtra(EXTRA_DOWNLOAD_START_AT, 0L)
        downloadJob = lifecycleScope.launch {
            // download_start_at is an absolute wall-clock time. If the intent was created at T
            // with a 3000 ms delay and this runs at T+1000, the wait is 2000 ms; a time already in
            // the past gives 0.
            val delayMs = (downloadStartAt - System.currentTimeMillis()).coerceAtLeast(0)
            delay(delayMs)
            downloadUpgrade(request)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent's extras are not parsed, so the download already running keeps its
        // original request.
        InsightLogger.info("[UPDATE]", "忽略重复升级请求，当前升级页面仍在运行")
    }

    /**
     * 配置变化时只刷新布局。
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // This runs only for changes the activity handles itself; it is not recreated, so the jobs
        // and countdown continue.
        super.onConfigurationChanged(newConfig)
        binding.root.requestLayout()
    }

    override fun onDestroy() {
        cancelCountdown()
        // 非配置变化导致的销毁，等下载/安装任务结束后再通知 UpdateTrace
        if (!isChangingConfigurations) {
            // This must run before the cancels below, so the completion handlers are in place when
            // cancellation finishes the jobs. On a configuration change UpdateTrace.markEnd is not
            // reported.
            cancelInstallJobs()
        }
        downloadJob?.cancel()
        installJob?.cancel()
        downloadJob = null
        installJob = null
        super.onDestroy()
    }

    /**
     * 给每个 Job 注册完成回调，全部结束后通知 UpdateTrace。
     */
    private fun cancelInstallJobs() {
        // It is captured before onDestroy clears the fields; with no jobs, the end is reported at
        // once.
        val jobs = listOfNotNull(downloadJob, installJob)
        // Completion handlers may run on different threads; compareAndSet lets only the first
        // handler that sees every job complete call markEnd.
        val ended = AtomicBoolean(false)
        if (jobs.isEmpty()) {
            UpdateTrace.markEnd()
            return
        }

        jobs.forEach { job ->
            job.invokeOnCompletion { _ ->
                // 只要还有 Job 未结束，就等待下一个回调
                if (jobs.all { it.isCompleted } && ended.compareAndSet(false, true)) {
                    UpdateTrace.markEnd()
                }
            }
        }
    }

    private fun showInstallButton() {
        // Callers can run after the page started finishing, for example 10 seconds after a silent
        // install, so touching the view is skipped then.
        if (!isFinishing && !isDestroyed) {
            binding.installButton.visibility = View.VISIBLE
        }
    }

    private fun startCountdown() {
        // Without a timeout the button shows the plain cancel label and no loop starts.
        if (timeoutMillis <= 0) {
            binding.cancelButton.setText(R.string.temon_update_cancel)
            return
        }
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            while (isActive && !downloadDone) {
                val now = SystemClock.elapsedRealtime()
                val elapsedSinceData = now - lastDataElapsed
                // The remaining time is measured from the last data, not from the start, so a
                // steady download never times out however long it runs.
                val remaining = timeoutMillis - elapsedSinceData

                val remainingSeconds = computeCountdownSeconds(
                    timeoutMillis = timeoutMillis,
                    lastDataElapsed = lastDataElapsed,
                    nowElapsed = now
                )
                // The label shows whole seconds rounded up: 1500 ms since data with a 600000 ms
                // timeout shows 599s.
                binding.cancelButton.text = "${remainingSeconds}s"

                if (remaining <= 0L) {
                    InsightLogger.warn(
                        "[UPDATE]",
                        "升级包下载连续 ${timeoutMillis / 1000}s 无数据"
                    )
                    ToastUtil.show(this@TemonUpdateActivity, R.string.temon_update_no_data_timeout)
                    finish()
                    return@launch
                }

                // It ticks once a second; the timeout is checked only on ticks, so finishing can
                // come up to about a second after the deadline.
                delay(1000L)
            }
        }
    }

    private fun cancelCountdown() {
        countdownJob?.cancel()
        countdownJob = null
    }

    private suspend fun downloadUpgrade(request: UpgradeRequest) {
        val url = request.info.url?.trim()
        if (url == null) {
            showDownloadFailed(getString(R.string.temon_update_invalid_url))
            return
        }

        // The file name comes only from the version code, so version 42 always writes
        // temon_v42.apk in the download directory.
        val fileName = "temon_v${request.info.vsNo}.apk"
        apkPath = "${StoragePaths.downloadDir()}/$fileName"
        InsightLogger.info(
            "[UPDATE]",
            "开始完整下载升级包: version=${request.info.vsNo}, path=$apkPath, url=$url"
        )

        FileDownloadUtil.downloadUpgradeFile(
            url = url,
            destPath = apkPath.orEmpty(),
            timeoutMillis = timeoutMillis,
            onData = { totalBytes ->
                lastDataElapsed = SystemClock.elapsedRealtime()
                if (totalBytes > 0 && totalBytes % (5 * 1024 * 1024) < 8192) {
                    InsightLogger.info("[UPDATE]", "升级包已下载字节: $totalBytes")
                }
            },
            onDownloadProgressChanged = { progress ->
                if (!isFinishing && !isDestroyed) {
                    binding.progressText.text = "$progress%"
                    binding.progressBar.progress = progress
                }
            },
            onSuccess = {
                downloadDone = true
                cancelCountdown()
                binding.cancelButton.setText(R.string.temon_update_cancel)
                ToastUtil.show(this@TemonUpdateActivity, R.string.temon_update_download_success)
                InsightLogger.info("[UPDATE]", "升级包完整下载完成: path=$apkPath")
                scheduleInstall(request)
            },
            onError = { err ->
                InsightLogger.error("[UPDATE]", "升级包下载失败: ${err.message}", err)
                showDownloadFailed(err.message ?: "")
            },
        )
    }

    private fun scheduleInstall(request: UpgradeRequest) {
        val path = apkPath ?: return
        installJob?.cancel()
        installJob = lifecycleScope.launch {
            try {
                // Validation reads the file on the IO dispatcher and checks it against the
                // expected version code.
                val validation = withContext(Dispatchers.IO) {
                    PackageUtils.validateUpgradeApk(
                        context = this@TemonUpdateActivity,
                        apkFilePath = path,
                        expectedVersionCode = request.info.vsNo,
                    )
                }
                if (!validation.success) {
                    // A preserve failure is logged and becomes null, so the warning below then
                    // reports the original path.
                    val stored = withContext(Dispatchers.IO) {
                        runCatching { ApkPreserver.preserve(File(path)) }
                            .onFailure {
                                InsightLogger.error("[UPDATE]", "保留校验失败升级包异常: ${it.message}", it)
                            }
                            .getOrNull()
                    }
                    InsightLogger.warn(
                        "[UPDATE]",
                        "APK校验失败: ${validation.message}, preserved=${stored?.absolutePath ?: path}"
                    )
                    ToastUtil.show(this@TemonUpdateActivity, validation.message)
                    finish()
                    return@launch
                }

                InsightLogger.info("[UPDATE]", "APK校验通过，开始自动安装: path=$path")
                val silentSuccess = withContext(Dispatchers.IO) {
                    PackageUtils.installApp(applicationContext, path)
                }
                InsightLogger.info(
                    "[UPDATE]",
                    "静默安装调用完成: success=$silentSuccess, path=$path"
                )
                // A false result goes to the system installer right away instead of waiting.
                if (!silentSuccess) {
                    fallbackToManualInstall(path, "设备静默安装返回失败")
                    return@launch
                }
                // 静默安装 10 秒后仍在本页时，显示手动安装按钮
                delay(10_000L)
                showInstallButton()
            } catch (cancel: CancellationException) {
                // Rethrowing keeps cancellation from falling into the generic branch below and
                // opening the manual installer after the page is destroyed.
                throw cancel
            } catch (e: Exception) {
                InsightLogger.error("[UPDATE]", "自动安装异常: ${e.message}", e)
                fallbackToManualInstall(path, "静默安装异常: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    /**
     * 自动安装未成功时，显示按钮并弹出系统安装器。
     */
    private fun fallbackToManualInstall(path: String, reason: String) {
        // It is used for both a false return and an exception from the silent install, and always
        // leaves the manual button visible.
        InsightLogger.warn("[UPDATE]", "自动安装未成功，回退手动安装: reason=$reason, path=$path")
        ToastUtil.show(this, R.string.temon_update_auto_install_failed)
        showInstallButton()
        PackageUtils.installApkManual(this, path)
    }

    private fun showDownloadFailed(message: String) {
        // A late error after the page began closing shows no toast, so the user sees no message
        // for a page that is already gone.
        if (isFinishing || isDestroyed) return
        ToastUtil.show(
            this,
            getString(R.string.temon_update_download_failed, message)
        )
        finish()
    }

    companion object {
        private const val EXTRA_VERSION_CODE = "version_code"
        private const val EXTRA_VERSION_NAME = "version_name"
        private const val EXTRA_VERSION_DESC = "version_description"
        private const val EXTRA_URL = "url"
        private const val EXTRA_EXPECTED_APP_NAME = "expected_app_name"
        private const val EXTRA_COUNTDOWN_SECONDS = "countdown_seconds"
        private const val EXTRA_DOWNLOAD_START_AT = "download_start_at"

        /**
         * The scheduled delay becomes an absolute start time here, measured from intent creation.
         * A negative delay is clamped to zero, so the download starts immediately.
         */
        fun createIntent(context: Context, request: UpgradeRequest): Intent {
            return Intent(context, TemonUpdateActivity::class.java).apply {
                putExtra(EXTRA_VERSION_CODE, request.info.vsNo)
                putExtra(EXTRA_VERSION_NAME, request.info.vsName)
                putExtra(EXTRA_VERSION_DESC, request.info.vsDesc)
                putExtra(EXTRA_URL, request.info.url)
                putExtra(EXTRA_EXPECTED_APP_NAME, request.expectedAppName)
                putExtra(EXTRA_COUNTDOWN_SECONDS, request.countdownSeconds)
                putExtra(EXTRA_DOWNLOAD_START_AT, System.currentTimeMillis() + request.downloadDelayMillis.coerceAtLeast(0))
            }
        }

        /**
         * 计算当前剩余可显示秒数。
         * - 剩余时间 > 0 时按 Ceil 向上取整，不足 1 秒也显示 1s。
         * - 剩余时间 <= 0 时返回 0。
         */
        fun computeCountdownSeconds(
            timeoutMillis: Long,
            lastDataElapsed: Long,
            nowElapsed: Long
        ): Int {
            // A timeout of zero or less means no countdown, so the result is 0 whatever the
            // elapsed time.
            if (timeoutMillis <= 0L) return 0
            val elapsed = nowElapsed - lastDataElapsed
            val remainingMs = (timeoutMillis - elapsed).coerceAtLeast(0L)
            // Rounding up means the label shows 0 only when the timeout has really passed: 600 ms
            // remaining gives 1, while 0 ms gives 0.
            return if (remainingMs <= 0L) 0 else kotlin.math.ceil(remainingMs / 1000.0).toInt()
        }

        fun parseRequest(intent: Intent): UpgradeRequest? {
            val versionCode = intent.getIntExtra(EXTRA_VERSION_CODE, 0)
            val url = intent.getStringExtra(EXTRA_URL)
            // A missing version code reads as 0 and is rejected, the same as an explicit
            // non-positive value.
            if (versionCode <= 0 || url.isNullOrBlank()) return null

            return UpgradeRequest(
                info = AGA().apply {
                    vsNo = versionCode
                    vsName = intent.getStringExtra(EXTRA_VERSION_NAME)
                    vsDesc = intent.getStringExtra(EXTRA_VERSION_DESC)
                    this.url = url
                },
                expectedAppName = intent.getStringExtra(EXTRA_EXPECTED_APP_NAME).orEmpty(),
                countdownSeconds = intent.getIntExtra(EXTRA_COUNTDOWN_SECONDS, 600),
                downloadDelayMillis = 0L,
            )
        }
    }

}
