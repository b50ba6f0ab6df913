/*
 * Retrofit declaration of the restocking endpoint; the map is sent as the JSON body of a POST
 * request.
 */
package com.syravio.temon_set.model.http.api

import com.syravio.temon_base.model.http.response.HttpResponse
import retrofit2.http.Body
import retrofit2.http.POST
import io.reactivex.Flowable

interface SettingApis {

    /**
     * 库存补货
     */
    @POST("memberapi/inventory/restocking")
    fun restocking(@Body map: Map<String, @JvmSuppressWildcards Any>): Flowable<HttpResponse<Unit?>>
}
