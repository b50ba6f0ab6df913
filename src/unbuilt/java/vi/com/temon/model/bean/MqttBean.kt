/*
 * Groups message shapes as inner classes of MqttBean, so building any of them needs an enclosing
 * MqttBean instance. Most of them only hold fields, and a few add small checks on those fields.
 * DevData builds an outgoing JSON string. It puts the command, the two statuses, the device number
 * and the version into a map, adds a timestamp and a signature over the device number and that
 * timestamp, and serializes the map with Gson.
 */
package vi.com.temon.model.bean

import com.google.gson.Gson
import command.CmdHolder
import java.io.Serializable
import utils.AdConfigHolder
import utils.TimeHolder

val UL_SCR = "UL_SCR"

public class MqttBean {
    inner class DevData() {
        var logStatus = 0
        var uploadStatus = 0

        /**
         * Uses the parameters rather than the logStatus and uploadStatus fields. The same
         * timestamp goes into ts and into the signature, so the receiver can recompute sn from cID
         * and ts, as MsgBase.isLegal does.
         */
        fun getDevData(deviceNo: String, vs: String, logStatus: Int, uploadStatus: Int): String {
            val map: MutableMap<String, Any> = HashMap()
            map["cmd"] = CmdHolder.devDataCmd()
            map["logStatus"] = logStatus
            map["uploadStatus"] = uploadStatus
            map["cID"] = deviceNo
            map["vs"] = vs

            val timestamp = TimeHolder.timestamp()
            map["ts"] = timestamp

            val sn = AdConfigHolder.sign(deviceNo, timestamp)
            map["sn"] = sn

            val s = Gson().toJson(map)
            return s
        }

        /**
         * Only the value 1 counts as on; 0 or any other number reads as off.
         */
        fun showLog(): Boolean {
            return logStatus == 1
        }

        fun showUpload(): Boolean {
            return uploadStatus == 1
        }
    }

    inner class AGA {
        var vsNo = 0
        var vsName: String? = null
        var vsDesc: String? = null
        var url: String? = null

        // 版本合法性校验
        fun legalUpdate(): Boolean {
            // The check ignores case and matches a substring, so "NORVALE-app" passes and a null
            // vsName gives false.
            return vsName?.lowercase()
                ?.contains("Norvale".lowercase()) ?: false
        }
    }


    inner class ABS {
        var setup: List<LightBean>? = null
    }

    inner class ADS {
        var data: List<ADInfo>? = null
    }

    inner class AAC() : Serializable {
        var payResult = 0
        var orderNo: String? = null
        var chs: List<Channel> = ArrayList()
        override fun toString(): String {
            return "AAC(payResult=$payResult, orderNo=$orderNo, chs=$chs)"
        }
    }

    inner class CNT() {
        var checkStatus: Int = 0
        var msg: String? = null

        /**
         * True only when checkStatus is exactly 1.
         */
        fun center(): Boolean {
            return checkStatus == 1
        }
    }

    inner class ASS {
        var screenStatus = 0
    }

    inner class RAE {
        var orderNo: String? = null
    }

    inner class ARG {
        var ch: String? = null
        /**
         * toIntOrNull already returns null for a null or non-numeric ch, so "12" gives 12 and "a1"
         * gives null.
         */
        fun parseCh() = try {
            ch?.toIntOrNull()
        } catch (e: Exception) {
            null
        }
    }


    inner class AAB {
        var orderNo: String? = null
        var aliQR: String? = null // 支付宝
        var wxQR: String? = null  // 微信
        var mixQR: String? = null  // 微信 支付宝通用码
    }


    inner class AFA() {
        var status: Int = 0
    }

    inner class CCB {
        var valid: String? = null
    }

    inner class SET_MQTT {
        var mType: String? = null
        var host: String? = null
        var port: String? = null
        var topic: String? = null
        var username: String? = null
        var password: String? = null
        var clientID: String? = null
        var sn: String? = null
    }

    inner class AEB {
        var datas: List<Product>? = null
    }


    inner class AES {
        var aesStatus = 0
    }

    inner class CONFIG() {
        var qrCodeStatus = 0
        var voiceStatus = 0
        var mergeProduct = 0
    }
}
