/*
 * A centered update dialog that waits ten seconds after its view is set up, then downloads the APK
 * from the version's url into the download directory, showing progress, and starts installation. A
 * Builder carries the version and an optional countdown, and build() must attach it before
 * showing, because initView reads it. The optional countdown shows the seconds left on the cancel
 * label and dismisses the dialog when it ends. A manual install button appears ten seconds after
 * the automatic install call and reuses the stored path. onDestroyView stops the timer and the
 * pending delayed download.
 */
package vi.com.temon.ui.view

import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.syravio.temon_base.base.BaseDialogFragment
import com.syravio.temon_base.helper.ext.showToast
import com.syravio.temon_base.helper.util.FileDownloadUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.update.PackageUtils
import com.syravio.temon_base.model.bean.AGA
import unnamed.StoragePaths
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import vi.com.temon.R
import vi.com.temon.databinding.DialogVersionBinding

class VersionDialog : BaseDialogFragment<DialogVersionBinding>(DialogPosition.CENTER, false, false) {
    class Builder {
        var mVersion: AGA? = null
        var mCountDownTime: Int = 0
        fun setVersion(version: AGA?): Builder {
            mVersion = version
            return this
        }

        fun setCountDownTime(seconds: Int): Builder {
            mCountDownTime = seconds
            return this
        }

        fun build(): VersionDialog {
            val dialog = VersionDialog()
            dialog.sBuilder = this
            return dialog
        }

        fun show(manager: FragmentManager) {
            // Showing after the manager has saved its state would throw IllegalStateException, so
            // in that case the dialog is skipped.
            if (!manager.isStateSaved && !manager.isDestroyed) {
                build().show(manager, "VersionDialog")
            }
        }
    }

    private var sBuilder: Builder? = null

    private var mCountdownTimer: CountDownTimer? = null
    private var delayJob: Job? = null
    override fun getDialogStyleId() = R.style.BottomDialogTheme
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogVersionBinding = DialogVersionBinding.inflate(inflater, container, false)
    override fun initView() {
        // When no builder is attached, nothing is filled in, downloaded or counted down.
        sBuilder?.apply {
            binding.mTvTitle.text = "系统升级中"
            binding.tvVersion.text = "（${mVersion?.vsNo}）"
            // The job is kept so that onDestroyView can cancel the download if the view goes away
            // within the ten seconds.
            delayJob = lifecycleScope.launch {
                delay(1000 * 10)
                downloadApk(this@apply.mVersion)
            }
            // A countdown of zero or less leaves the cancel label unchanged and never
            // auto-dismisses.
            if (mCountDownTime > 0)
                startCustomCountdown(mCountDownTime)
        }
    }

    override fun initListener() {
        binding.tvCancel.setOnClickListener { dismiss() }
        // The button does nothing until downloadApk has stored a path.
        binding.mBtnInstall.setOnClickListener { mApkFilePath?.apply { PackageUtils.installApkManual(requireContext(), this) } }
    }

    var mApkFilePath: String? = null
    private fun downloadApk(version: AGA?) {
        // apply returns its receiver, so the toast after the elvis runs only for a null version or
        // an empty url.
        version?.takeIf { !TextUtils.isEmpty(version.url) }?.apply {
            val nName = "temon_v${version.vsNo}.apk"
            val baseDir = StoragePaths.downloadDir() + "/"
            val apkPath = baseDir + nName
            // A vsNo of "1/2" gives temon_v1/2.apk, whose parent is temon_v1 and not baseDir, so
            // the download is refused.
            if (!isDirectChild(baseDir, apkPath)) {
                showToast("链接异常，下载取消")
                return@apply
            }
            // The path is stored before the download starts, so both the success callback and the
            // manual button see it.
            mApkFilePath = apkPath
            lifecycleScope.launch {
                FileDownloadUtil.downloadFile(version.url!!, mApkFilePath ?: "",
                    { progress ->
                        binding.tvProgress.text = "$progress%"
                        binding.progressBar.progress = progress
                    }, {
                        showToast("下载成功，开始安装")
                        installApk(mApkFilePath ?: "")
                    }) { e ->
                    Logger.e("Vii", "下载失败：$e")
                    showToast("下载失败：$e")
                }
            }
        } ?: showToast("链接异常，下载取消")
    }

    private fun isDirectChild(dirPath: String, filePath: String): Boolean {
        // Canonical files resolve "..", "." and symlinks, so real locations are compared rather
        // than raw strings.
        val dir = File(dirPath).canonicalFile
        val file = File(filePath).canonicalFile
        return file.parentFile == dir
    }


    fun installApk(apkFilePath: String) {
        PackageUtils.installApp(requireContext(), apkFilePath)
        lifecycleScope.launch {
            delay(10_000) // 10秒
            // The check keeps binding from being touched after the fragment is detached during the
            // wait.
            if (isAdded) {  // 确保 Fragment 没被销毁
                binding.mBtnInstall.visibility = View.VISIBLE
            }
        }
    }


    /**
     * 可取消的自定义倒计时
     */
    private fun startCustomCountdown(time: Int) {
        // The multiplication is done as Long to avoid Int overflow, and integer division
        // truncates, so 4,999 ms left shows as "4s".
        mCountdownTimer = object : CountDownTimer(time * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                binding.tvCancel.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                if (isAdded) {
                    // This form of dismiss still works when the timer finishes after the state has
                    // been saved.
                    dismissAllowingStateLoss()
                }
            }
        }.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 清理回调和定时器
        mCountdownTimer?.cancel()
        mCountdownTimer = null

        delayJob?.cancel()
        delayJob = null
    }

}
