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

/**
 * Network calls the app makes. Each returns an sv wrapping the parsed response.
 */
interface HttpHelper {

    fun ipLocate(): sv<LocationInfo>

    fun materialPickup(request: MaterialPickupRequest): sv<HttpResponse<MaterialPickupAccepted>>

    fun materialPickupResult(request: MaterialPickupResultRequest): sv<HttpResponse<MaterialPickupResultResponse>>

    /**
     * Map entries become the JSON body fields.
     */
    fun checkPickupCode(map: Map<String, Any>): sv<HttpResponse<CheckResult>>

    fun upFile(file: MultipartBody.Part): sv<HttpResponse<String>>

}
