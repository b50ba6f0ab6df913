/*
 * Drives the launch screen. It requests a fixed set of runtime permissions, then checks
 * install-unknown-apps, overlay and all-files access in that order, stopping at the first one
 * missing and asking the view to request it. Once all pass, startSelfCheck prepares local storage
 * and log capture, waits on the main looper, and hands the device-identifier lookup to a dedicated
 * background HandlerThread. The identifier, cached or freshly read, is stored in preferences and
 * delivered to the view back on the main thread. detachView cancels pending callbacks on both
 * handlers and quits the worker thread.
 */
package vi.com.temon.presenter

import android.Manifest
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.component.DeviceLogRetrievalManager
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.db.DBHelper
import unnamed.DeviceIdCache
import unnamed.StoragePaths
import vi.com.temon.app.App
import vi.com.temon.contract.LaunchContract
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class LaunchPresenter(
    private val prefHelper: PreferencesHelperImpl,
    private val dbHelper: DBHelper,
    private val httpHelper: RetrofitHelper
) :
    RxPresenter<LaunchContract.View>(), LaunchContract.Presenter {
    /**
     * Used only for the delayed start of the self-check, so a repeated startSelfCheck can cancel
     * its earlier pending start without touching the view callbacks posted on mainHandler.
     */
    private val selfCheckHandler = Handler(Looper.getMainLooper())
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Started at construction so that executeSelfCheck, posted through selfCheckWorkerHandler,
     * runs off the main thread.
     */
    private val selfCheckThread = HandlerThread("launch-self-check").apply { start() }
    private val selfCheckWorkerHandler = Handler(selfCheckThread.looper)

    private companion object {
        // Delay before the self-check is handed to the worker thread.
        @Deprecated("自检延迟时间")
        const val SELF_CHECK_DELAY_MS = 2000L
    }

    override fun attachView(view: LaunchContract.View) {
        super.attachView(view)
    }

    /**
     * 申请所需权限
     * @param rxPermissions 权限实例
     */
    override fun checkPermissions(rxPermissions: RxPermissions) {
        // RxPermissions emits one granted flag, true only when every listed permission was
        // granted; any refusal goes to onPermissionError.
        addSubscribe(
            rxPermissions
                .request(
                    *listOf(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                    ).toTypedArray()
                )

                .subscribe { granted ->
                    if (granted) {
                        // Before Android O there is no per-app install permission, so it counts as
                        // granted; a null package manager counts as not granted.
                        val hasInstallPermission =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                App.getInstance().packageManager?.canRequestPackageInstalls() ?: false
                            } else {
                                true
                            }
                        // Each special-permission branch returns after asking the view, so the
                        // self-check is not started from this pass.
                        if (!hasInstallPermission) {
                            mView?.requestInstallPermission()
                            return@subscribe
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            !Settings.canDrawOverlays(App.getInstance())
                        ) {
                            mView?.requestOverlayPermission()
                            return@subscribe
                        }
                        // All-files access is checked only from Android R on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            !Environment.isExternalStorageManager()
                        ) {
                            mView?.requestManageExternalStoragePermission()
                            return@subscribe
                        }
                        startSelfCheck()
                    } else {
                        mView?.onPermissionError()
                    }
                }
        )
    }

    /**
     * 检查设备信息、本地目录等
     */
    override fun startSelfCheck() {
        // A directory failure is only logged; the self-check still goes ahead.
        if (!StoragePaths.createDirectories()) {
            Logger.e(
                "LaunchPresenter",
                "创建Temon本地目录失败：${StoragePaths.rootDir}"
            )
        }
        DeviceLogRetrievalManager.restoreCapture(App.getInstance())
        // Dropping any pending start first means two calls within the two-second delay still run
        // the check once.
        selfCheckHandler.removeCallbacksAndMessages(null)
        selfCheckHandler.postDelayed({
            selfCheckWorkerHandler.post { executeSelfCheck() }
        }, SELF_CHECK_DELAY_MS)
    }

    /**
     * Runs on the worker thread, so every view callback is posted to mainHandler instead of being
     * called directly.
     */
    private fun executeSelfCheck() {
        // A cached identifier wins: when it is non-empty, DeviceUtil is never consulted.
        val imei = DeviceIdCache.cachedId()
        if (!TextUtils.isEmpty(imei)) {
            Logger.e("Vii", "命中设备标识缓存")
            prefHelper.imei = imei
            mainHandler.post { mView?.onStartMain(imei) }
            return
        }
        // Only on a cache miss is the identifier read from the device; a non-empty result is
        // cached for the next launch and stored in preferences, while a null or empty one reports
        // onImeiError.
        val deviceNumberStr = DeviceUtil.getDeviceNumber(App.getInstance())
        if (!TextUtils.isEmpty(deviceNumberStr)) {
            Logger.e("Vii", "获取设备标识成功")
            DeviceIdCache.save(deviceNumberStr)
            prefHelper.imei = deviceNumberStr
            mainHandler.post { mView?.onStartMain(deviceNumberStr) }
        } else {
            mainHandler.post { mView?.onImeiError() }
        }
    }

    /**
     * Reads and writes go straight to preferences, the same field executeSelfCheck fills.
     */
    override var imei: String?
        get() = prefHelper.imei
        set(imei) {
            prefHelper.imei = imei
        }

    /**
     * Cancels a pending delayed start and any queued worker task, then lets the worker thread
     * finish its current message before stopping.
     */
    override fun detachView() {
        super.detachView()
        selfCheckHandler.removeCallbacksAndMessages(null)
        selfCheckWorkerHandler.removeCallbacksAndMessages(null)
        selfCheckThread.quitSafely()
    }

}
