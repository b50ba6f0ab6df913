/*
 * Stamps outgoing requests with identifying headers: a new random UUID under cnl-no, a fixed os
 * value, the app version name and code, and a device id. Version values are read once at
 * construction, but the device id is fetched on every request. header() replaces any same-named
 * header the request already carries.
 */
package com.syravio.temon_base.model.http.interceptor

import android.content.Context
import android.text.TextUtils
import com.syravio.temon_base.helper.util.DeviceUtil
import java.io.IOException
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import unnamed.AppInfoProvider

class HeaderInterceptor(context: Context): Interceptor {

    private val appVersionName = DeviceUtil.getAppVersionName(context.applicationContext)
    private val appVersionCode = DeviceUtil.getAppVersionCode(context.applicationContext)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original: Request = chain.request()

        val requestBuilder: Request.Builder = original.newBuilder()
            .header("cnl-no", UUID.randomUUID().toString())
            .header("os", "android")
        if (!TextUtils.isEmpty(appVersionName)) {
            requestBuilder.header("app-version", appVersionName)
        }

        // A code of zero or below is treated as unknown, so the header is omitted.
        if(appVersionCode>0){
            requestBuilder.header("app-version-code", appVersionCode.toString())
        }
        AppInfoProvider.getDeviceId().let { deviceId ->
            if (!TextUtils.isEmpty(deviceId)) {
                // The isEmpty check has already excluded null, so the empty fallback is never
                // used.
                requestBuilder.header("imei", deviceId?:"")
            }
        }

        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
