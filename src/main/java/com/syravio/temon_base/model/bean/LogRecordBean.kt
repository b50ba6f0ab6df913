/*
 * A Room entity for the log_records table, keyed by time alone, so records that share a time value
 * collide on the primary key. parseTime formats that value with DateUtil's normal format.
 */
package com.syravio.temon_base.model.bean

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.syravio.temon_base.helper.util.DateUtil
import java.io.Serializable

@Entity(tableName = "log_records")
open class LogRecordBean : Serializable {
    var type: Int = 0

    @PrimaryKey
    var time: Long = 0
    var temp: String? = null
    var signal: String? = null
    var details: String? = null

    fun parseTime(): String {
        return DateUtil.parseTime(time, DateUtil.FORMAT_NORMAL)
    }
}
