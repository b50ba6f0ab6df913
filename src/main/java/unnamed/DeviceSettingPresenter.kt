/*
 * Backs a device settings screen by reading and writing device and network config through
 * preferences, clearing temp and log rows in the database, checking a binding code through a
 * FailureLockout, and running a countdown on the view. startTime first resets the count, then
 * subscribes a one-second interval. On each unpaused tick it increments elapsedSeconds and shows
 * 99 minus that value.
 */
package unnamed

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.http.BaseHttpHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.model.http.SettingHttpHelper
import com.syravio.temon_base.helper.ext.async
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class DeviceSettingPresenter(
    private val prefHelper: BasePreferencesHelper,
    private val dbHelper: DBHelper,
    private val httpHelper: SettingHttpHelper,
    private val baseHttpHelper: BaseHttpHelper
) : RxPresenter<BoardView>() {

    //界面显示倒计时
    private var timeoutSeconds = 99
    var elapsedSeconds = 0

    var isPaused = false

    val devConfig: ConfigDevBean?
        get() = prefHelper.configDevBean
    val deviceImei: String
        get() = prefHelper.imei ?: ""
    /**
     * Falls back to the IMEI when deviceId is null or blank after trimming, so "  " gives the
     * IMEI, or "" if that is null too.
     */
    val savedDeviceId: String
        get() = (AppInfoProvider.deviceId()?.trim()?.takeIf { it.isNotEmpty() }
            ?: deviceImei)

    fun saveDevConfig(config: ConfigDevBean?) {
        prefHelper.configDevBean = config
    }

    val netConfig: ConfigNetBean?
        get() = prefHelper.netConfigBean

    fun saveNetConfig(config: ConfigNetBean?){
        prefHelper.netConfigBean = config
    }

    private val pendingRequests = FailureLockout()

    fun clearTempData() {
        dbHelper.deleteAllTemp()
    }
    fun clearLogRecords() {
        dbHelper.removeAllLogRecord()
    }

    /**
     * The check runs inside pendingRequests.attempt, so the caller gets that lockout's RetryState
     * rather than the raw verification result.
     */
    fun bindDevice(code: String?, deviceId: String): RetryState =
        pendingRequests.attempt { OtpGenerator.verifyLoginCode(code, deviceId) }

    fun resetCountdown() {
        elapsedSeconds = 0
        getMView()?.showTime("${timeoutSeconds}s")
    }

    override fun startTime(during: Int) {
        super.startTime(during)
        // Resetting first makes the view show "99s" before the first tick arrives a second later.
        resetCountdown()

        val ticks = Flowable.interval(
            1,
            1,
            TimeUnit.SECONDS
        )

        addSubscribe(
            ticks.async()
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    override fun onNext(t: Long) {
                        // Paused ticks are dropped, not counted, so the countdown freezes and
                        // resumes from the same value.
                        if (isPaused) return

                        elapsedSeconds += 1

                        val remaining = timeoutSeconds - elapsedSeconds

                        getMView()?.showTime("${remaining}s")

                        // Only true when elapsedSeconds is exactly 99, that is after 99 unpaused
                        // ticks.
                        if (remaining == 0) {
                            getMView()?.onTimeOver()
                        }
                    }
                })
        )
    }
}
