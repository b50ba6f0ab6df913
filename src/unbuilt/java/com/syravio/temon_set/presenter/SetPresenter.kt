/*
 * Implements SetContract.Presenter over preferences, database and HTTP helpers, passing config
 * beans straight through to preferences. A one-second countdown keeps its state in mCurrentTime
 * and mPauseTime and reports to the view through showTime and onTimeOver. One lock manager, held
 * for the presenter's lifetime, checks maintenance temporary keys.
 */
package com.syravio.temon_set.presenter

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.ext.handleResult
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.bean.SecurityToken
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.contract.SetContract
import com.syravio.temon_set.model.http.SettingHttpHelper
import io.reactivex.Flowable
import device.DeviceInfo
import maintenance.LockResult
import maintenance.TemporaryKeyLockManager
import maintenance.TemporaryKeyVerifier
import java.util.HashMap
import java.util.concurrent.TimeUnit

class SetPresenter(private val prefHelper: BasePreferencesHelper,
                   private val dbHelper: DBHelper,
                   private val httpHelper: SettingHttpHelper,
                   private val baseHttpHelper: BaseHttpHelper) : RxPresenter<SetContract.View>(), SetContract.Presenter {

    override fun deleteAllTemp() {
        dbHelper.deleteAllTemp()
    }

    override fun getConfigDevBean(): ConfigDevBean? {
       return prefHelper.configDevBean
    }

    override fun setConfigDevBean(value: ConfigDevBean?) {
        prefHelper.configDevBean = value
    }

    override fun getConfigInfoBean(): ConfigInfoBean? {
        return prefHelper.configInfoBean
    }

    override fun setConfigInfoBean(value: ConfigInfoBean?) {
        prefHelper.configInfoBean = value
    }

    override fun getImei(): String {
        // A missing stored IMEI yields an empty string, never null.
        return prefHelper.imei?:""
    }

    override fun getNetConfigBean(): ConfigNetBean? {
        return prefHelper.netConfigBean
    }

    override fun setNetConfigBean(value: ConfigNetBean?) {
        prefHelper.netConfigBean=value
    }

    /**
     * The countdown's starting value in seconds; each tick shows this value minus mCurrentTime.
     */
    private var mCountdownTime = 99
    private val maintenanceTemporaryKeyLockManager = TemporaryKeyLockManager()

    var mCurrentTime = 0
    /**
     * While true, ticks are skipped without counting, so the shown time stays frozen until this is
     * set back to false.
     */
    var mPauseTime = false

    // Falls back to the IMEI when no device id is stored
    override fun getOfflineAdminDeviceId(): String {
        // A device id that is null or only whitespace also falls back; otherwise the trimmed id is
        // returned.
        return DeviceInfo.getDeviceId()?.trim()?.takeIf { it.isNotEmpty() }?:getImei()
    }

    override fun removeAllProductRecord() {
        dbHelper.removeAllLogRecord()
    }

    fun resetCountdown() {
        // Zeroing here makes the view show the full 99s before the first tick arrives.
        mCurrentTime = 0
        mView?.showTime( "${mCountdownTime}s")
    }

    override fun startTime(time: Int) {
        super.startTime(time)
        resetCountdown()
        // The first emission comes after one second, then one every second.
        val i = Flowable.interval(1, 1, TimeUnit.SECONDS);
        addSubscribe(
            i.async()
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    override fun onNext(t: Long) {
                        if (!mPauseTime) {
                            mCurrentTime += 1
                            // On the 99th unpaused tick mCurrentTime is 99, so 99 - 99 = 0 shows
                            // "0s" and onTimeOver is called.
                            val result = mCountdownTime - mCurrentTime
                            mView?.showTime( "${result}s")
                            if (result == 0) {
                                mView?.onTimeOver()
                            }
                        }
                    }
                })
        )
    }

    override fun testApi() {
        val hashMap=HashMap<String,Any?>()
        // Sends DeviceInfo.getDeviceId() as given, without the trimming or IMEI fallback of
        // getOfflineAdminDeviceId.
        hashMap.put("imei", DeviceInfo.getDeviceId())
        val handleResult = baseHttpHelper.getUploadToken(hashMap).async().handleResult()
        addSubscribe(handleResult.subscribe(object :CommonSubscriber<SecurityToken>(mView){
            override fun onNext(t: SecurityToken?) {

            }
        }))

    }

    override fun verifyMaintenanceTemporaryKey(code: String?, deviceId: String): LockResult {
        // The verifier call is passed as a lambda, so running it is left to the lock manager, and
        // its LockResult is returned as is.
        return maintenanceTemporaryKeyLockManager.verify {
            TemporaryKeyVerifier.verifyKey(code, deviceId)
        }
    }
}
