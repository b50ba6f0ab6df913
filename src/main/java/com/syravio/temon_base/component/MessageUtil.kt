/*
 * Builds the JSON strings for outgoing protocol messages. Each public builder fills a fresh map
 * with a command tag and its own fields, then passes it to getBaseData, which adds the device
 * number, app version code, message id, timestamp and signature before Gson serializes it. init
 * must run before any builder, because getBaseData reads the lateinit appContext. Message ids come
 * from one shared AtomicLong, so ids handed out here keep increasing across threads. A caller
 * answering a request can pass that request's id instead. Every channel number reported is padded
 * to two digits by formatReportChannelNo.
 */
package com.syravio.temon_base.component

import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.MD5Util
import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.RemoteUiConfig
import unnamed.AppInfoProvider
import unnamed.ProtocolTags
import java.util.concurrent.atomic.AtomicLong

/**
 * 生成消息
 */
object MessageUtil {
    
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, so any
     * builder called before init fails inside getBaseData.
     */
    private lateinit var appContext: Context
    /**
     * Last id returned by nextMsgId and shared by all callers. It starts at 0, so the first
     * generated id equals the current time value.
     */
    private val lastMsgId = AtomicLong(0)
    
    /**
     * Writes into the caller's map, so these base keys overwrite same-named keys already there; a
     * body given to putMainBoardMessage that carries its own "msgId" or "ts" loses them. A
     * non-null replyMsgId is used unchanged and does not advance lastMsgId. The id, timestamp and
     * signature all derive from the same currentTime read.
     */
    private fun getBaseData(map: MutableMap<String, Any>, replyMsgId: Long? = null): String {
        map["cID"] = AppInfoProvider.deviceNo()
        map["vs"] = DeviceUtil.getAppVersionCode(appContext).toString()
        val currentTime = DateUtil.getCurrentTime()
        map["msgId"] = replyMsgId ?: nextMsgId(currentTime)
        map["ts"] = currentTime
        map["sn"] = addSign(AppInfoProvider.deviceNo(), currentTime)
        return Gson().toJson(map)
    }

    /**
     * Compare-and-set loop that returns time when it exceeds the last id and otherwise last + 1.
     * Two calls with time 5000 while last is 5000 therefore get 5001 and 5002. If another thread
     * changes lastMsgId between the read and the set, the loop retries.
     */
    private fun nextMsgId(time: Long): Long {
        while (true) {
            val last = lastMsgId.get()
            val next = if (time > last) time else last + 1L
            if (lastMsgId.compareAndSet(last, next)) return next
        }
    }
    
    /**
     * Stores the application context, not the passed one, so this singleton does not keep a
     * short-lived component such as an Activity alive.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }
    
    /**
     * 加签方法
     */
    fun addSign(deviceNo: String?, time: Long): String {
        // Integer division truncates, so times 5123 and 5999 both give "5" and produce the same
        // signature.
        val inner = (time / 1000).toString()
        // A null deviceNo is concatenated as the text "null". A null digest falls back to the
        // empty string.
        val strAddSign = MD5Util.stringToMD5(deviceNo + "SIGN_SALT_PLACEHOLDER" + inner) ?: ""
        // first 4 and last 4 characters of the digest, each trimmed
        val temp = if (strAddSign.length > 4) strAddSign.substring(0, 4).trim() + strAddSign.substring(strAddSign.length - 4).trim() else ""
        // Any digest of four or fewer characters, including the empty fallback, yields an empty
        // signature.
        return temp
    }

    /**
     * Pads only 0..9, so 9 becomes "09" and 12 stays "12". Negative numbers are not padded: -1
     * gives "-1".
     */
    internal fun formatReportChannelNo(no: Int): String {
        return if (no in 0..9) "0$no" else no.toString()
    }

    /**
     * Copies each top-level entry as a JsonElement, so Gson writes those values exactly as they
     * appear in the body. A reply id of zero or less is dropped and a fresh id is generated.
     */
    fun putMainBoardMessage(body: JsonObject, replyMsgId: Long? = null): String {
        val map: MutableMap<String, Any> = HashMap()
        for ((key, value1) in body.entrySet()) {
            map[key] = value1
        }
        return getBaseData(map, replyMsgId?.takeIf { it > 0L })
    }
    
    fun getUpLogs(logType: String, notes: String): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagUlLogs
        map["logType"] = logType
        map["notes"] = notes
        return getBaseData(map)
    }
    
    /**
     * Always sends an empty "body" object. Unlike putMainBoardMessage, a given msgId is used even
     * when it is zero or negative.
     */
    fun uploadCtl(opType: String, msgId: Long? = null): String {
        val body = HashMap<String, Any>()
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagCtlRes
        map["opType"] = opType
        map["body"] = body
        return getBaseData(map, replyMsgId = msgId)
    }
    
    /**
     * 更新单个商品数量
     * @param ch 货道号(货道号需要固定为两位数，比如9号货道上报时需要上报成09)
     * @param margin 剩余数量
     * @param capacity 货道最大容量(在所有此货道上的商品中选最小的值)
     * @param status 剩余数量可售状态，
     *               1(可售，主板返回的剩余数量大于0)，
     *               2(不可售，主板返回的剩余数量等于0，即售罄),
     *               3(维护中，主板返回的剩余数量小于0，即-1维护里，-2长按维护)
     */
    fun updateChannelDetail(ch: Int, margin: Int, capacity: Int, status: Int): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagAba
        map["ch"] = formatReportChannelNo(ch)
        map["surplus"] = margin
        map["capacity"] = capacity
        map["status"] = status
        return getBaseData(map)
    }
    
    /**
     * 获取设备信息
     */
    fun getDeviceInfo(): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagDeviceInfo
        // Values that carry units are sent as strings with the unit appended, e.g. 42 becomes
        // "42%".
        map["heap_allocation_percent"] = DeviceUtil.getHeapAllocatePercent().toString() + "%"
        // cpu_type, and cpu_hardware below, are left out of the message when their lookup returns
        // null.
        DeviceUtil.getCpuName()?.let { map["cpu_type"] = it }
        map["total_internal_storage"] = DeviceUtil.getTotalInternalMemorySize()
        // shr 20 turns bytes into whole megabytes, e.g. 268435456 becomes 256 and is sent as
        // "256Mb".
        map["max_heap_size"] = (DeviceUtil.getMaxHeapSizeInBytes(appContext) shr 20).toString() + "Mb"
        map["heap_used_percent"] = DeviceUtil.getHeapUsedPercent(appContext).toString() + '%'
        // Milliseconds since boot, not counting deep sleep, sent as a string.
        map["active_time"] = SystemClock.uptimeMillis().toString()
        DeviceUtil.getCpuHardware()?.let { map["cpu_hardware"] = it }
        map["total_memory"] = DeviceUtil.getTotalMemoryInMb().toString() + "Mb"
        map["available_internal_storage"] = DeviceUtil.getAvailableInternalMemorySize()
        map["total_external_storage"] = DeviceUtil.getTotalExternalMemorySize()
        map["boot_time"] = DeviceUtil.getBootTime()
        val location = AppInfoProvider.location()
        // lat and lon are written only when a location exists, taken from first and second in that
        // order.
        if (location != null) { map["lat"] = location.first; map["lon"] = location.second }
        // shr 10 turns kilobytes into whole megabytes, e.g. 2048000 becomes 2000 and is sent as
        // "2000Mb".
        map["available_memory"] = (DeviceUtil.getFreeMemoryInKb() shr 10).toString() + "Mb"
        map["available_external_storage"] = DeviceUtil.getAvailableExternalMemorySize()
        map["memory_use_status"] = DeviceUtil.getMemoryUseStatus()
        return getBaseData(map)
    }
    
    /**
     * 更新设备相关信息
     */
    fun updateDevice(): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagAha
        map["os"] = DeviceUtil.getSystemVersion()
        AppInfoProvider.networkType()?.let { map["net"] = it }
        // A signal of 0 is treated as absent and the key is left out. signalStrength is read
        // twice, so the value written comes from the second call.
        if (AppInfoProvider.signalStrength() != 0) {
            map["signal"] = AppInfoProvider.signalStrength()
        }
        val temp = AppInfoProvider.deviceTemperature()
        // A reading of -50 is treated as no reading, so temp is left out.
        if (temp != null && temp.celsius() != -50) {
            map["temp"] = temp.celsius()
        }
        return getBaseData(map)
    }
    
    /**
     * 更新售货机温度
     * @param temp1 1号热力板温度
     * @param temp2 2号热力板温度
     * @param temp3 3号制冷板温度
     */
    fun updateTemp(temp1: Int, temp2: Int, temp3: Int): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagAtc
        map["temp1"] = temp1
        map["temp2"] = temp2
        map["temp3"] = temp3
        return getBaseData(map)
    }
    
    /**
     * 出货记录及结果上报
     * @param orderNo 订单编号
     * @param successChs 成功出货的货道 map list: [
     * {id:[本地数据库 channel id],
     * no:[本地数据库 channel no：两位数货道号，比如09],
     * price:[本地数据库 channel price：货道所绑定商品的当前价格(单位：分)]
     * }
     * ]
     * @param failChs 出货失败的货道 map list: [
     * {id:[本地数据库 channel id],
     * no:[本地数据库 channel no：两位数货道号，比如09],
     * price:[本地数据库 channel price：货道所绑定商品的当前价格(单位：分)],
     * vendErrorCode:[主板出货失败返回的错误码]}
     * ]
     */
    fun putPayResult(orderNo: String?, successChs: List<Channel>, failChs: List<VendFailedChannel>, msgId: Long? = null): String {
        // Values are nullable because orderNo may be null. The cast lets getBaseData accept the
        // map, and Gson by default skips null values, so a null orderNo drops the key.
        val map: MutableMap<String, Any?> = HashMap()
        map["cmd"] = ProtocolTags.tagAae
        map["orderNo"] = orderNo
        map["successChs"] = reportChannelsForPayload(successChs)
        map["failChs"] = reportFailedChannelsForPayload(failChs)
        return getBaseData(map as MutableMap<String, Any>, replyMsgId = msgId)
    }

    /**
     * status repeats success as 1 or 0 next to the boolean. A request id that is null or not
     * positive leads to a fresh generated id.
     */
    fun putUiConfigResult(requestMsgId: Long?, success: Boolean, message: String, config: ConfigUI?): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagBui
        map["success"] = success
        map["status"] = if (success) 1 else 0
        map["message"] = message
        map["config"] = RemoteUiConfig.fromConfigUI(config)
        return getBaseData(map, requestMsgId?.takeIf { it > 0L })
    }

    fun putLocalUiConfig(config: ConfigUI?): String {
        // A local update is always reported as a success with no request id, so it always gets a
        // fresh id.
        return putUiConfigResult(null, true, "本地UI配置已更新", config)
    }
    
    /**
     * 出货记录及结果上报
     * @param orderNo 订单编号
     * @param successChs 成功出货的货道 map list: [
     * {id:[本地数据库 channel id],
     * no:[本地数据库 channel no：两位数货道号，比如09],
     * price:[本地数据库 channel price：货道所绑定商品的当前价格(单位：分)]
     * }
     * ]
     * @param failChs 出货失败的货道 map list: [
     * {id:[本地数据库 channel id],
     * no:[本地数据库 channel no：两位数货道号，比如09],
     * price:[本地数据库 channel price：货道所绑定商品的当前价格(单位：分)],
     * vendErrorCode:[主板出货失败返回的错误码]}
     * ]
     */
    fun putPayResultCoupon(orderNo: String?, payMethod: Int, successChs: List<Channel>, failChs: List<VendFailedChannel>, msgId: Long? = null): String {
        // Same payload as putPayResult plus payMethod, sent under a different command tag.
        val map: MutableMap<String, Any?> = HashMap()
        map["cmd"] = ProtocolTags.tagChr
        map["orderNo"] = orderNo
        map["payMethod"] = payMethod
        map["successChs"] = reportChannelsForPayload(successChs)
        map["failChs"] = reportFailedChannelsForPayload(failChs)
        return getBaseData(map as MutableMap<String, Any>, replyMsgId = msgId)
    }
    
    /**
     * 获取二维码信息
     * @param ch (货道号需要固定为两位数，比如9号货道上报时需要上报成09)
     * @param payWay 默认为0，如果后台和主板的支付二维码为同一个，payWay填0，
     * 如果两个二维码不同，主屏幕一个，副屏幕一个，payWay需要上报对应的值：1(主屏)或者2(副屏)
     */
    fun getQRCode(ch: IntArray, payWay: Int = 0): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagAaa
        // Sends the channels as two-digit strings, e.g. [9, 12] becomes ["09", "12"].
        map["chs"] = reportChannelNosForPayload(ch)
        map["payWay"] = payWay
        return getBaseData(map)
    }
    
    /**
     * 获取商品列表
     */
    fun getProductData(): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagAea
        return getBaseData(map)
    }
    
    /**
     * 获取版本信息
     */
    fun getVersion(): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagAja
        return getBaseData(map)
    }
    
    /**
     * 获取货道初始信息
     */
    fun getDeviceData(): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagAca
        return getBaseData(map)
    }
    
    fun getAds(): String {
        val map: MutableMap<String, Any> = HashMap()
        map["cmd"] = ProtocolTags.tagAdsg
        return getBaseData(map)
    }
    
    fun getLocalConfig(configInfoBean: ConfigInfoBean?): String {
        val map: MutableMap<String, Any?> = HashMap()
        map["cmd"] = ProtocolTags.tagConfig
        // A null bean or null qrCodeType leaves qrCodeStatus null, and Gson then omits the key.
        map["qrCodeStatus"] = configInfoBean?.qrCodeType
        return getBaseData(map as MutableMap<String, Any>)
    }
    
    /**
     * Plain vals rather than const. PAY_QRCODE and PAY_SUCCESS are both 1, so a value alone does
     * not show which group it belongs to.
     */
    val PAY_QRCODE = 1
    val PAY_CASH = 2
    val PAY_SUCCESS = 1
    val PAY_FAIL = 2
    val PAY_UNKOWN = 3
    val UPLOG_CNT_LOGIN = "CNT_LOGIN"
    val UPLOG_USER_ADD = "USER_ADD"
    val UPLOG_USER_DEL = "USER_DEL"
    val UPLOG_TEST_CH = "TEST_CH"

    internal fun reportChannelNosForPayload(channels: IntArray): List<String> {
        return channels.map(::formatReportChannelNo)
    }

    /**
     * Keeps the order of the input and pads each channel number the same way as the other reports.
     */
    internal fun reportChannelsForPayload(channels: List<Channel>): List<ReportChannelPayload> {
        return channels.map { channel ->
            ReportChannelPayload(
                id = channel.id,
                no = formatReportChannelNo(channel.no),
                price = channel.price,
            )
        }
    }

    internal fun reportFailedChannelsForPayload(failures: List<VendFailedChannel>): List<ReportFailedChannelPayload> {
        // Unwraps each failure's channel and sends its error as the numeric wireCode, not the
        // error object.
        return failures.map { channel ->
            ReportFailedChannelPayload(
                id = channel.channel.id,
                no = formatReportChannelNo(channel.channel.no),
                price = channel.channel.price,
                vendErrorCode = channel.vendErrorCode.wireCode,
            )
        }
    }

    /**
     * Gson names the JSON keys after these properties, so renaming one changes the wire format.
     */
    internal data class ReportChannelPayload(
        val id: Long,
        val no: String,
        val price: Long,
    )

    internal data class ReportFailedChannelPayload(
        val id: Long,
        val no: String,
        val price: Long,
        val vendErrorCode: Int,
    )
}
