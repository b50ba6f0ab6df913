/*
 * Implements BaseHttpHelper by passing each call unchanged to the Retrofit-generated BaseApis, so
 * callers depend only on the interface and not on Retrofit.
 */
package com.syravio.temon_base.model.http

import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.SecurityToken
import com.syravio.temon_base.model.http.api.BaseApis
import com.syravio.temon_base.model.http.response.HttpResponse
import io.reactivex.Flowable

/**
 * With Retrofit's RxJava adapter no request is sent until the returned Flowable is subscribed.
 */
class BaseRetrofitHelper(private val mBaseApis: BaseApis) : BaseHttpHelper {
    override fun connectProfile(map: Map<String, Any>): Flowable<HttpResponse<MqttConnectProfileBean>> {
        return mBaseApis.connectProfile(map)
    }

    override fun getUploadToken(map: Map<String, Any>): Flowable<HttpResponse<SecurityToken>> {
        return mBaseApis.getUploadToken(map)
    }
}
