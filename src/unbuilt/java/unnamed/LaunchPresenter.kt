/*
 * Runs the launch sequence. Runtime permissions come first, then the install, overlay and
 * all-files permissions are requested one at a time through the view. After that come directory
 * setup, log capture restore, a two-second delay and device-id resolution on a background thread.
 * Results reach the view through main-thread handlers, and detachView cancels the delayed and
 * background callbacks and stops that thread.
 */
package unnamed

import android.Manifest
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.component.DeviceLogRetrievalManager
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.db.DBHelper
import vi.com.temon.app.App
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class LaunchPresenter(
    private val prefHelper: PreferencesHelperImpl,
    private val dbHelper: DBHelper,
    private val httpHelper: RetrofitHelper
) : RxPresenter<MainView>() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * detachView never clears this handler, so a result posted just before detach can still run;
     * mView is null-checked when it does.
     */
    private val resultHandler = Handler(Looper.getMainLooper())
    /**
     * The thread is started at construction, and its looper runs resolveDeviceId off the main
     * thread.
     */
    private val selfCheckThread = HandlerThread("launch-self-check").apply { start() }
    private val selfCheckHandler = Handler(selfCheckThread.looper)

    private fun handlePermissionResult(granted: Boolean) {
        // The checks run in order and only the first missing permission is requested;
        // proceedAfterPermissions runs only when none is missing. For example, on API 30 with
        // install and overlay granted but no all-files access, only
        // requestManageExternalStoragePermission is called.
        if (granted) {
            // The != true comparison also treats a null packageManager as a missing install
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && App.instance.packageManager?.canRequestPackageInstalls() != true
            ) {
                mView?.requestInstallPermission()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(App.instance)
            ) {
                mView?.requestOverlayPermission()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !Environment.isExternalStorageManager()
            ) {
                mView?.requestManageExternalStoragePermission()
            } else {
                proceedAfterPermissions()
            }
        } else {
            mView?.onPermissionError()
        }
    }

    fun requestPermissions(rxPermissions: w11) {
        val permissionArray = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )

        // Each emitted boolean is passed to handlePermissionResult, and the subscription is
        // registered through addSubscribe.
        addSubscribe(rxPermissions.l(*permissionArray)
            .subscribe { granted ->
                handlePermissionResult(granted)
            }
        )
    }

    /**
     * The cached id wins over DeviceUtil. A freshly read id is saved to both the cache and
     * preferences before it is posted. If both sources give an empty value, onImeiError is posted
     * instead.
     */
    fun resolveDeviceId() {
        val cachedImei = DeviceCache.getImei()
        if (!TextUtils.isEmpty(cachedImei)) {
            Logger.e("Orbel", "命中设备标识缓存")
            prefHelper.setImei(cachedImei)
            resultHandler.post {
                mView?.onStartMain(cachedImei)
            }
        } else {
            val currentImei = DeviceUtil.getDeviceNumber(App.instance)
            if (!TextUtils.isEmpty(currentImei)) {
                Logger.e("Orbel", "获取设备标识成功")
                DeviceCache.saveImei(currentImei)
                prefHelper.setImei(currentImei)
                resultHandler.post {
                    mView?.onStartMain(currentImei)
                }
            } else {
                resultHandler.post {
                    mView?.onImeiError()
                }
            }
        }
    }

    private fun scheduleDeviceIdCheck() {
        selfCheckHandler.post {
            resolveDeviceId()
        }
    }

    fun proceedAfterPermissions() {
        // A failed directory creation is only logged, and startup continues.
        if (!StoragePaths.createDirectories()) {
            Logger.e("LaunchPresenter", "创建Kavori本地目录失败：${StoragePaths.rootDir}")
        }
        DeviceLogRetrievalManager.restoreCapture(App.instance)
        // Clearing first drops any earlier pending check, so repeated calls leave a single
        // device-id check 2000 ms after the latest call.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.postDelayed({
            scheduleDeviceIdCheck()
        }, 2000)
    }

    override fun detachView() {
        super.detachView()
        mainHandler.removeCallbacksAndMessages(null)
        selfCheckHandler.removeCallbacksAndMessages(null)
        // quitSafely lets messages that are already due finish before stopping, while older API
        // levels fall back to quit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            selfCheckThread.quitSafely()
        } else {
            selfCheckThread.quit()
        }
    }

    override fun attachView(view: MainView) {
        super.attachView(view)
    }

    companion object
}
