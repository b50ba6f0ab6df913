/*
 * Collects the protocol's tag strings as compile-time constants in one singleton object. Each
 * constant's value is its own name without the TAG_ prefix; for example, TAG_DEV_LOG is "DEV_LOG".
 * Most constants are also exposed through a read-only property whose getter just returns that
 * constant, and the property's doc gives the tag's role. Callers can use either form and get the
 * same string. There is no mutable state, so reading any member needs no setup or ordering.
 */
package unnamed

/**
 * 协议 Tag 定义。
 */
object ProtocolTags {

    /**
     * Being const, each value is inlined into callers at compile time, so a changed string here
     * only reaches code that is recompiled. The matching tagXxx property is read at run time
     * instead.
     */
    const val TAG_AHA = "AHA"
    const val TAG_ACA = "ACA"
    const val TAG_ACB = "ACB"
    const val TAG_AEA = "AEA"
    const val TAG_AEB = "AEB"
    const val TAG_AJA = "AJA"
    const val TAG_AGA = "AGA"
    /**
     * ADSG and ADSB are declared in this order, while their properties list ADSB first; the order
     * has no effect on the values.
     */
    const val TAG_ADSG = "ADSG"
    const val TAG_ADSB = "ADSB"
    const val TAG_AAA = "AAA"
    const val TAG_AAB = "AAB"
    const val TAG_AAD = "AAD"
    const val TAG_AAC = "AAC"
    const val TAG_CHS = "CHS"
    const val TAG_AAE = "AAE"
    const val TAG_CHR = "CHR"
    /**
     * RAE has no matching property, so it can only be reached through this constant. The same
     * holds for ADP, DEV_LOG, BCPT and BTMP.
     */
    const val TAG_RAE = "RAE"
    const val TAG_ABA = "ABA"
    const val TAG_ADP = "ADP"
    const val TAG_ATC = "ATC"
    const val TAG_DEV = "DEV"
    const val TAG_DEV_LOG = "DEV_LOG"
    const val TAG_CONFIG = "CONFIG"
    const val TAG_ARG = "ARG"
    const val TAG_PUI = "PUI"
    const val TAG_BUI = "BUI"
    const val TAG_ECPT = "ECPT"
    const val TAG_BCPT = "BCPT"
    const val TAG_PTMP = "PTMP"
    const val TAG_BTMP = "BTMP"
    const val TAG_AFA = "AFA"
    const val TAG_BBA = "BBA"
    const val TAG_RESTART = "RESTART"
    const val TAG_CNT = "CNT"
    const val TAG_UL_LOGS = "UL_LOGS"
    /**
     * Multi-word tags keep the underscore in the value, so the property tagDeviceInfo still
     * returns "DEVICE_INFO".
     */
    const val TAG_DEVICE_INFO = "DEVICE_INFO"
    const val TAG_CTL_CMD = "CTL_CMD"
    const val TAG_CTL_RES = "CTL_RES"

    /**
     * 主板/通道信息（自定义/查询）
     */
    val tagAha: String
        get() = TAG_AHA

    /**
     * 出货控制
     */
    val tagAca: String
        get() = TAG_ACA

    /**
     * 主板复位/升级（ACB）
     */
    val tagAcb: String
        get() = TAG_ACB

    /**
     * 故障查询头部
     */
    val tagAea: String
        get() = TAG_AEA

    /**
     * 故障清理/查询详情头部
     */
    val tagAeb: String
        get() = TAG_AEB

    /**
     * 出货/机器状态头部
     */
    val tagAja: String
        get() = TAG_AJA

    /**
     * 出货结果查询（AGA）
     */
    val tagAga: String
        get() = TAG_AGA

    /**
     * 格仓信息发送/查询
     */
    val tagAdsb: String
        get() = TAG_ADSB
    /**
     * 干扰电机配置
     */
    val tagAdsg: String
        get() = TAG_ADSG
    /**
     * 设备信息获取
     */
    val tagAaa: String
        get() = TAG_AAA

    /**
     * 通道配置获取
     */
    val tagAab: String
        get() = TAG_AAB

    /**
     * 获取PUl流水
     */
    val tagAad: String
        get() = TAG_AAD

    /**
     * 详细配置获取
     */
    val tagAac: String
        get() = TAG_AAC

    /**
     * 状态上报
     */
    val tagChs: String
        get() = TAG_CHS

    /**
     * 详细配置响应
     */
    val tagAae: String
        get() = TAG_AAE

    /**
     * 控制响应
     */
    val tagChr: String
        get() = TAG_CHR

    /**
     * 主板/通道信息（自定义/查询）
     */
    val tagAba: String
        get() = TAG_ABA

    /**
     * 次数模式配置
     */
    val tagAtc: String
        get() = TAG_ATC

    /**
     * 扩展：设备控制
     */
    val tagDev: String
        get() = TAG_DEV

    /**
     * 扩展：外部配置（JSON）
     */
    val tagConfig: String
        get() = TAG_CONFIG

    /**
     * 扩展：重启应用包名
     */
    val tagArg: String
        get() = TAG_ARG

    /**
     * 扩展：上层UI配置
     */
    val tagPui: String
        get() = TAG_PUI

    /**
     * 扩展：下层UI配置
     */
    val tagBui: String
        get() = TAG_BUI

    /**
     * 扩展：二维码地址
     */
    val tagEcpt: String
        get() = TAG_ECPT

    /**
     * 扩展：投币器推币码
     */
    val tagPtmp: String
        get() = TAG_PTMP

    /**
     * 控制命令
     */
    val tagAfa: String
        get() = TAG_AFA

    /**
     * 主板重连
     */
    val tagBba: String
        get() = TAG_BBA

    /**
     * 重启指令
     */
    val tagRestart: String
        get() = TAG_RESTART

    /**
     * 上层函数
     */
    val tagCnt: String
        get() = TAG_CNT

    /**
     * 日志队列卸载
     */
    val tagUlLogs: String
        get() = TAG_UL_LOGS

    /**
     * 设备信息
     */
    val tagDeviceInfo: String
        get() = TAG_DEVICE_INFO

    /**
     * 控制命令
     */
    val tagCtlCmd: String
        get() = TAG_CTL_CMD

    /**
     * 控制命令响应
     */
    val tagCtlRes: String
        get() = TAG_CTL_RES
}
