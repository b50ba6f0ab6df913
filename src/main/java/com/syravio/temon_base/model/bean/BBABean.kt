/*
 * Room entity for table bba_records holding one record per time value, with channel, product,
 * stock, price, status and picture fields; parseTime formats the time for display.
 */
package com.syravio.temon_base.model.bean

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.syravio.temon_base.helper.util.DateUtil
import java.io.Serializable

@Entity(tableName = "bba_records")
open class BBABean : Serializable {

    /**
     * The key is not generated, so the caller must supply time, and two records with equal time
     * share one key.
     */
    @PrimaryKey
    var time: Long = 0

    var ch = 0

    var chName: String? = null

    var name: String? = null

    var margin = 0

    var capacity = 0

    var surplus = 0

    var price: Long = 0

    var productId = 0L

    var status = 0

    var pic: String? = null

    var picOut: String? = null

    var desc: String? = null

    /**
     * Formats time with DateUtil's FORMAT_NORMAL pattern.
     */
    fun parseTime() = DateUtil.parseTime(time,DateUtil.FORMAT_NORMAL)

}
