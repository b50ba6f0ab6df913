/*
 * Declares what the record screen may ask of its presenter: clearing, adding, removing and
 * searching log records, pruning old logs, and reading or wiping temperature records by date.
 */
package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.LogRecordBean
import com.syravio.temon_base.model.bean.TempRecordBean

interface RecordContract {
    interface Presenter : BasePresenter<View> {
        fun removeAllLog()
        @Throws(InterruptedException::class)
        fun removeLog(id: Long)
        @Throws(InterruptedException::class)
        fun addLog(recordBean: LogRecordBean)
        fun searchLogRecord(date: String, key: String?): List<LogRecordBean>
        @Throws(InterruptedException::class)
        fun removeOverTimeLog(days: Int)
        fun deleteAllTemp()
        @Throws(InterruptedException::class)
        fun getTempForDate(date: String): List<TempRecordBean>
    }

    interface View : BaseView {
        fun updateLogPercent(percent: String)
    }
}
