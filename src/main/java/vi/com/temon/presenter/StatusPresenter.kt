/*
 * Presents to a StatusContract view through RxPresenter while holding preference, database and
 * HTTP helpers; startTime starts a one-second tick stream and registers its subscription with the
 * base.
 */
package vi.com.temon.presenter

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.helper.ext.async
import com.syravio.temon_base.helper.util.CommonSubscriber
import com.syravio.temon_base.model.db.DBHelper
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import vi.com.temon.contract.StatusContract
import vi.com.temon.model.http.RetrofitHelper
import vi.com.temon.model.prefs.PreferencesHelperImpl

class StatusPresenter
constructor(
        private val prefHelper: PreferencesHelperImpl,
        private val dbHelper: DBHelper,
        private val httpHelper: RetrofitHelper
) : RxPresenter<StatusContract.View>(), StatusContract.Presenter {
    override fun attachView(view: StatusContract.View) {
        super.attachView(view)
    }
    override fun startTime(time: Int) {
        // A zero initial delay makes tick 0 arrive at once, then 1, 2, 3 follow 1000 ms apart.
        val disposable = Flowable.interval(0, 1000, TimeUnit.MILLISECONDS)
                .async()
                .subscribeWith(object : CommonSubscriber<Long>(null) {
                    // Ticks are ignored.
                    override fun onNext(t: Long) {

                    }
                })
        // The disposable is kept by the RxPresenter base, not by this method.
        addSubscribe(disposable)
    }
}
