/*
 * Room row of temperature readings keyed by the t string, which parseDate renders for display.
 */
package com.syravio.temon_base.model.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.io.Serializable

@Entity(tableName = "temp_records")
open class TempRecordBean: Serializable {
    var time:Long = 0
    @PrimaryKey
    var t:String = ""//格式是 MM dd HH mm
    var t1:Int = 0x63
    var t2:Int = 0x63
    var t3:Int = 0x63
    var H1:Int = 0
    var H2:Int = 0
    var H3:Int = 0
    var L1:Int = 0
    var L2:Int = 0
    var L3:Int = 0
    fun parseDate():String{
        // Only an 8-character t is formatted, e.g. "03151430" becomes "03-15 14:30"; any other
        // length yields an empty string.
        return if(t.isNotEmpty() && t.length == 8) {
            val MM = t.substring(0, 2)
            val dd = t.substring(2, 4)
            val HH = t.substring(4, 6)
            val mm = t.substring(6)
            "$MM-$dd $HH:$mm"
        }else ""
    }
}
