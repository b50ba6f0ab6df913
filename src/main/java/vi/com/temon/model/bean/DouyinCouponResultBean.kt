/*
 * Holds the result of redeeming a Douyin coupon code: request id, status, failure code, message,
 * channel number and product name.
 */
package vi.com.temon.model.bean

/**
 * 抖音券码兑换结果。
 *
 * - [status] 接口返回的字符串状态。
 * - [channelNo] 商品货道编号。
 */
class DouyinCouponResultBean {
    var requestId: String? = null
    var status: String? = null
    var failureCode: String? = null
    var message: String? = null
    var channelNo: String? = null
    var productName: String? = null
}
