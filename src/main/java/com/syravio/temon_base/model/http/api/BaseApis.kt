/*
 * Retrofit endpoint interface: each call POSTs its map as the request body and emits the wrapped
 * response as a Flowable.
 */
package com.syravio.temon_base.model.http.api

import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.SecurityToken
import com.syravio.temon_base.model.http.response.HttpResponse
import retrofit2.http.Body
import retrofit2.http.POST
import io.reactivex.Flowable

interface BaseApis {
    /**
     * 获取上传时需要的 token
     * @param map 请求的参数集合
     * @return token bean
     */
    @POST("memberapi/upload/getUploadToken")
    fun getUploadToken(@Body map: Map<String, @JvmSuppressWildcards Any>): Flowable<HttpResponse<SecurityToken>>

    @POST("dmsapi/deviceAuth/mqttCredential/connectProfile")
    fun connectProfile(@Body map: Map<String, @JvmSuppressWildcards Any>): Flowable<HttpResponse<MqttConnectProfileBean>>
}
