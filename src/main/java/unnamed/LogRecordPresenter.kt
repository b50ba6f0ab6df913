/*
 * Backs the record screen by forwarding each contract call unchanged to DBHelper and returning its
 * lists as they come. No state is kept here, so results and failures for empty dates, null keys or
 * unknown ids are whatever DBHelper produces.
 */
package unnamed

import com.syravio.temon_base.base.RxPresenter
import com.syravio.temon_base.model.bean.LogRecordBean
import com.syravio.temon_base.model.bean.TempRecordBean
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_set.contract.RecordContract
import com.syravio.temon_set.model.http.SettingHttpHelper
import com.syravio.temon_set.model.prefs.SetPreferencesHelper

class LogRecordPresenter(
    private val prefHelper: SetPreferencesHelper,
    private val dbHelper: DBHelper,
    private val httpHelper: SettingHttpHelper
) : RxPresenter<RecordContract.View>(), RecordContract.Presenter {

    override fun removeAllLog() {
        dbHelper.removeAllLogRecord()
    }

    @Throws(InterruptedException::class)
    override fun removeLog(id: Long) {
        dbHelper.removeLogRecord(id)
    }

    @Throws(InterruptedException::class)
    override fun addLog(recordBean: LogRecordBean) {
        dbHelper.addLogRecord(recordBean)
    }

    /**
     * A null key is passed through as is, leaving its meaning to DBHelper.
     */
    override fun searchLogRecord(date: String, key: String?): List<LogRecordBean> {
        return dbHelper.searchLogRecord(date, key)
    }

    @Throws(InterruptedException::class)
    override fun removeOverTimeLog(days: Int) {
        dbHelper.removeOverTimeLogRecord(days)
    }

    override fun deleteAllTemp() {
        dbHelper.deleteAllTemp()
    }

    @Throws(InterruptedException::class)
    override fun getTempForDate(date: String): List<TempRecordBean> {
        return dbHelper.getTempForDate(date)
    }
}
