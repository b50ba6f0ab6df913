/*
 * Abstracts two backend calls, fetching an MQTT connect profile and an upload token, each taking a
 * parameter map and returning a Flowable of the wrapped response.
 */
package com.syravio.temon_base.model.http

import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.SecurityToken
import com.syravio.temon_base.model.http.response.HttpResponse
import io.reactivex.Flowable

interface BaseHttpHelper {
    fun connectProfile(map: Map<String,Any>): Flowable<HttpResponse<MqttConnectProfileBean>>

    fun getUploadToken(map: Map<String, Any>): Flowable<HttpResponse<SecurityToken>>
}
