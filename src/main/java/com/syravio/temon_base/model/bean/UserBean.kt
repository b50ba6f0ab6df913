/*
 * Room users row keyed by time, which parseTime formats with DateUtil.FORMAT_NORMAL; two users
 * with equal time share one key.
 */
package com.syravio.temon_base.model.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.syravio.temon_base.helper.util.DateUtil

import java.io.Serializable

@Entity(tableName = "users")
open class UserBean: Serializable {
    var name: String? = null
    var pwd: String? = null
    @PrimaryKey
    var time:Long = 0

    fun parseTime():String {
        return DateUtil.parseTime(time, DateUtil.FORMAT_NORMAL)
    }
}
