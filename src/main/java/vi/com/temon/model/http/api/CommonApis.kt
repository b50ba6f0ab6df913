/*
 * Describes the HTTP endpoints as a Retrofit interface whose calls return RxJava Flowables. The
 * POST endpoints send beans or maps as bodies, which the configured converter serializes. Their
 * paths are relative and resolve against the Retrofit instance's base URL, while the location
 * lookup takes a full URL at call time.
 */
package vi.com.temon.model.http.api

import com.syravio.temon_base.model.http.response.HttpResponse
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url
import unnamed.SystemConfig
import io.reactivex.Flowable
import vi.com.temon.model.bean.CheckResult
import vi.com.temon.model.bean.LocationInfo
import vi.com.temon.model.bean.MaterialPickupAccepted
import vi.com.temon.model.bean.MaterialPickupRequest
import vi.com.temon.model.bean.MaterialPickupResultRequest
import vi.com.temon.model.bean.MaterialPickupResultResponse

interface CommonApis {

    @GET
    fun ipLocate(@Url url: String?): Flowable<LocationInfo>

    @POST("dmsapi/materialPickup/pickup")
    fun materialPickup(@Body request: MaterialPickupRequest): Flowable<HttpResponse<MaterialPickupAccepted>>

    @POST("dmsapi/materialPickup/result")
    fun materialPickupResult(@Body request: MaterialPickupResultRequest): Flowable<HttpResponse<MaterialPickupResultResponse>>

    @POST("memberapi/pickupCode/checkPickupCode")
    fun checkPickupCode(@Body map: Map<String, @JvmSuppressWildcards Any>): Flowable<HttpResponse<CheckResult>>

    /** The vend engine's report of every paid vend's result (path is a guess: no caller names it). */
    @POST("dmsapi/vend/hanTaiResult")
    fun hanTaiResult(@Body params: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpResponse<Unit>>

    @Multipart
    @POST("memberapi/upload/upFile")
    fun upFile(@Part file: MultipartBody.Part): Flowable<HttpResponse<String>>

    companion object {
        // IP_LOCATION reads the system property only once, when the companion loads, so setting it
        // afterwards has no effect. The fallback appends json directly to HOST, so HOST needs a
        // trailing slash for json to become its own path segment.
        val HOST = SystemConfig.releaseBaseUrl

        // public service https://ip-api.com/json; here the setting temon.iplocate.url, default the platform stand-in
        val IP_LOCATION = System.getProperty("temon.iplocate.url") ?: (HOST + "json")
    }
}
