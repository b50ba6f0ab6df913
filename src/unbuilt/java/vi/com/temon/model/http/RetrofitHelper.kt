package vi.com.temon.model.http

import com.syravio.temon_base.model.http.response.HttpResponse
import okhttp3.MultipartBody
import unnamed.sv
import vi.com.temon.model.bean.CheckResult
import vi.com.temon.model.bean.LocationInfo
import vi.com.temon.model.bean.MaterialPickupAccepted
import vi.com.temon.model.bean.MaterialPickupRequest
import vi.com.temon.model.bean.MaterialPickupResultRequest
import vi.com.temon.model.bean.MaterialPickupResultResponse
import vi.com.temon.model.http.api.CommonApis

/**
 * Forwards each HttpHelper call unchanged to the Retrofit interface, so callers do not depend on
 * Retrofit types.
 */
class RetrofitHelper (
    private val mCommonApis: CommonApis
) : HttpHelper {

    /**
     * The only call that passes a full URL. The lookup goes to the external IP service rather than
     * the configured host.
     */
    override fun ipLocate(): sv<LocationInfo> {
        return mCommonApis.ipLocate(CommonApis.IP_LOCATION)
    }

    override fun materialPickup(request: MaterialPickupRequest): sv<HttpResponse<MaterialPickupAccepted>> {
        return mCommonApis.materialPickup(request)
    }

    override fun materialPickupResult(request: MaterialPickupResultRequest): sv<HttpResponse<MaterialPickupResultResponse>> {
        return mCommonApis.materialPickupResult(request)
    }

    override fun checkPickupCode(map: Map<String, Any>): sv<HttpResponse<CheckResult>> {
        return mCommonApis.checkPickupCode(map)
    }

    override fun upFile(file: MultipartBody.Part): sv<HttpResponse<String>> {
        return mCommonApis.upFile(file)
    }
}
