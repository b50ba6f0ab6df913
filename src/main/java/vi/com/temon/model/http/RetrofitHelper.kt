/*
 * Implements HttpHelper by passing each call unchanged to the CommonApis instance it is given, so
 * paths, bodies and reply types all come from that interface's annotations. No scheduling, retry
 * or error mapping is added here, so subscribers choose threads and handle errors themselves.
 */
package vi.com.temon.model.http

import com.syravio.temon_base.model.http.response.HttpResponse
import okhttp3.MultipartBody
import io.reactivex.Flowable
import vi.com.temon.model.bean.CheckResult
import vi.com.temon.model.bean.LocationInfo
import vi.com.temon.model.bean.MaterialPickupAccepted
import vi.com.temon.model.bean.MaterialPickupRequest
import vi.com.temon.model.bean.MaterialPickupResultRequest
import vi.com.temon.model.bean.MaterialPickupResultResponse
import vi.com.temon.model.http.api.CommonApis

class RetrofitHelper (
    private val mCommonApis: CommonApis
) : HttpHelper {

    override fun ipLocate(): Flowable<LocationInfo> {
        // Passes the full lookup URL from CommonApis.IP_LOCATION, which replaces the base URL for
        // this one request.
        return mCommonApis.ipLocate(CommonApis.IP_LOCATION)
    }

    override fun materialPickup(request: MaterialPickupRequest): Flowable<HttpResponse<MaterialPickupAccepted>> {
        return mCommonApis.materialPickup(request)
    }

    override fun materialPickupResult(request: MaterialPickupResultRequest): Flowable<HttpResponse<MaterialPickupResultResponse>> {
        return mCommonApis.materialPickupResult(request)
    }

    /**
     * This method is not declared in HttpHelper, so only code holding a RetrofitHelper reference
     * can call it. Its params may carry null values, while checkPickupCode's map may not.
     */
    fun hanTaiResult(params: Map<String, Any?>): Flowable<HttpResponse<Unit>> {
        return mCommonApis.hanTaiResult(params)
    }

    override fun checkPickupCode(map: Map<String, Any>): Flowable<HttpResponse<CheckResult>> {
        return mCommonApis.checkPickupCode(map)
    }

    override fun upFile(file: MultipartBody.Part): Flowable<HttpResponse<String>> {
        return mCommonApis.upFile(file)
    }
}
