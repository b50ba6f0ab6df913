package vi.com.temon.model.bean

/**
 * 抖音券码兑换请求。
 *
 * - [imei] 设备编号。
 * - [couponCode] 抖音券码。
 * - [requestId] 请求流水号。
 */
class DouyinCouponRedeemReq {
    /**
     * All fields are nullable and default to null until set.
     */
    var imei: String? = null
    var couponCode: String? = null
    var requestId: String? = null
}
