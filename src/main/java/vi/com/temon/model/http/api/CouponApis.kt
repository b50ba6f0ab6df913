package vi.com.temon.model.http.api

import com.syravio.temon_base.model.http.response.HttpResponse
import retrofit2.http.Body
import retrofit2.http.POST
import io.reactivex.Flowable
import vi.com.temon.model.bean.DouyinCouponRedeemReq
import vi.com.temon.model.bean.DouyinCouponResultBean

/**
 * 抖音团购券兑换接口（请求经 [vi.com.temon.model.http.interceptor.DeviceHttpAuthInterceptor] 签名）。
 */
interface CouponApis {

    /**
     * POST `dmsapi/douyinCoupon/redeem`
     */
    @POST("dmsapi/douyinCoupon/redeem")
    fun redeemCoupon(@Body req: DouyinCouponRedeemReq): Flowable<HttpResponse<DouyinCouponResultBean>>
}
