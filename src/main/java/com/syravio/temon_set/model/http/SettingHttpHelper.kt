/*
 * Declares the stock restocking request that the settings module sends over HTTP and returns as a
 * stream.
 */
package com.syravio.temon_set.model.http

import com.syravio.temon_base.model.http.response.HttpResponse
import io.reactivex.Flowable

interface SettingHttpHelper {

    /**
     * 库存补货
     */
    fun restocking(map: Map<String, Any>): Flowable<HttpResponse<Unit?>>
}
