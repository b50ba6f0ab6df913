/*
 * Implements the settings HTTP calls by handing each request straight to the Retrofit SettingApis
 * interface, with no extra processing.
 */
package com.syravio.temon_set.model.http

import com.syravio.temon_base.model.http.response.HttpResponse
import com.syravio.temon_set.model.http.api.SettingApis
import io.reactivex.Flowable

class SettingRetrofitHelper(private val mSettingApis: SettingApis) : SettingHttpHelper {

    /**
     * 库存补货
     */
    override fun restocking(map: Map<String, Any>): Flowable<HttpResponse<Unit?>> =
        mSettingApis.restocking(map)
}
