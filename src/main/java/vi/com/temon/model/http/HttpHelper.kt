/*
 * Declares the app's network calls as RxJava Flowable streams: IP location lookup, material pickup
 * request and its result query, pickup code check and single file upload. All replies except the
 * location lookup come wrapped in HttpResponse.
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

interface HttpHelper {

    fun ipLocate(): Flowable<LocationInfo>

    fun materialPickup(request: MaterialPickupRequest): Flowable<HttpResponse<MaterialPickupAccepted>>

    fun materialPickupResult(request: MaterialPickupResultRequest): Flowable<HttpResponse<MaterialPickupResultResponse>>

    fun checkPickupCode(map: Map<String, Any>): Flowable<HttpResponse<CheckResult>>

    fun upFile(file: MultipartBody.Part): Flowable<HttpResponse<String>>

}
