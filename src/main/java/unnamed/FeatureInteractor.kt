package unnamed

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.model.bean.UserBean
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.model.http.SettingHttpHelper
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class FeatureInteractor(private val prefHelper: BasePreferencesHelper,
                    private val dbHelper: DBHelper,
                    private val httpHelper: SettingHttpHelper) : RxPresenter<FeatureView>() {

    /**
     * Countdown length in seconds. resetCountdown shows "99s", and each unpaused tick lowers the
     * value by one.
     */
    private var mCountdownTime = 99

    var mCurrentTime = 0
    var mPauseTime = false

    fun addUser(userBean: UserBean) {
        dbHelper.addUser(userBean)
    }

    fun deleteUser(id: Long) {
        dbHelper.deleteUser(id)
    }

    fun getAllUser(): List<UserBean> {
        return dbHelper.getAllUser()
    }

    fun resetCountdown() {
        mCurrentTime = 0
        mView?.showTime( "${mCountdownTime}s")
    }

    override fun startTime(time: Int) {
        super.startTime(time)
        // Resetting before subscribing keeps "99s" visible until the first tick one second later.
        resetCountdown()
        val i = Flowable.interval(1, 1, TimeUnit.SECONDS);
        addSubscribe(
            i.async()
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    override fun onNext(t: Long) {
                        // Ticks keep arriving while paused but do not advance mCurrentTime, so the
                        // end is delayed by the paused seconds.
                        if (!mPauseTime) {
                            mCurrentTime += 1
                            val result = mCountdownTime - mCurrentTime
                            mView?.showTime( "${result}s")
                            // onTimeOver fires on the 99th unpaused tick.
                            if (result == 0) {
                                mView?.onTimeOver()
                            }
                        }
                    }
                })
        )
    }
}
