/*
 * Plain SMS record whose date is kept as formatted text: setDateParse turns a millisecond
 * timestamp string into yyyy-MM-dd HH:mm:ss before storing it.
 */
package com.syravio.temon_base.model.bean

import java.text.SimpleDateFormat
import java.util.Date

class SmsMessage {
    var smsId: String? = null
    var address: String? = null
    var date: String? = null
    var read: Int = 0
    var status: Int = 0
    var type: Int = 0
    var body: String? = null

    private fun getMessageType(type: Int): String? {
        return if (1 == type) {
            "收到的"
        } else if (2 == type) {
            "已发出"
        } else {
            null
        }
    }

    fun setDateParse(date: String) {
        this.date = stampToDate(date)
    }

    /**
     * Throws NumberFormatException when s is not a whole number; the pattern uses the device's
     * default time zone, so "0" becomes 1970-01-01 08:00:00 under UTC+8.
     */
    fun stampToDate(s:String):String{
        val res: String
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        //   该方法传递一个时间戳  其类型为long 因此  s字符串类型需要转换  转换为 long类型
        val lt = s.toLong()
        val date = Date(lt)
        res = simpleDateFormat.format(date)
        return res
    }


    override fun toString(): String {
        return ("SmsMessage(smsId=" + smsId + ", address=" + address + ", date=" + date + ", read=" + read + ", type=" + type
                + ", body=" + body + ")")
    }
}
