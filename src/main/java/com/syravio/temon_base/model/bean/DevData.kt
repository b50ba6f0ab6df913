/*
 * Holds the log-collection and upload switches and builds the signed JSON device report. showLog
 * and showUpload treat only the value 1 as on.
 */
package com.syravio.temon_base.model.bean

import com.google.gson.Gson
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.helper.util.DateUtil

import unnamed.ProtocolTags

class DevData {
    /**
     * 日志收集开关状态 1-开启 0-关闭
     */
	var logStatus = 0

    /**
     * 上传状态 1-开启 0-关闭
     */
	var uploadStatus = 0

    /**
     * Serialises a HashMap with Gson, taking the statuses from the parameters rather than from
     * this object's fields.
     */
    fun getDevData(deviceNo: String,
				   vs: String,
				   logStatus: Int,
				   uploadStatus: Int): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagDev
        map["logStatus"] = logStatus
        map["uploadStatus"] = uploadStatus
        map["cID"] = deviceNo
        map["vs"] = vs
        // The same timestamp feeds both ts and the signature.
        val ts = DateUtil.currentTime
        map["ts"] = ts
        map["sn"] = MessageUtil.addSign(deviceNo, ts)
        return Gson().toJson(map)
    }

    fun showLog(): Boolean {
        return logStatus == 1
    }

    fun showUpload(): Boolean {
        return uploadStatus == 1
    }
}
