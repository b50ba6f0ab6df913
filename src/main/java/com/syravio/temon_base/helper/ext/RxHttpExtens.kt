/*
 * RxJava 2 helpers for network Flowables: async runs upstream work on IO threads and delivers on
 * the main thread, and handleResult unwraps an HttpResponse into its data or an ApiException
 * error.
 */
package com.syravio.temon_base.helper.ext

import com.syravio.temon_base.model.http.exception.ApiException
import com.syravio.temon_base.model.http.response.HttpResponse

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * 异步订阅完成后主线程回调
 * @receiver Flowable<T>
 * @param withDelay Long 延迟时间，一般用在等待loading框消失完成。
 * @return Flowable<T>
 */
fun <T> Flowable<T>.async(withDelay: Long = 0): Flowable<T> {
    // onBackpressureDrop discards items that were not requested; the delay is in milliseconds, so
    // async(300) holds each emission 0.3 s.
    return this.onBackpressureDrop().subscribeOn(Schedulers.io())
        .delay(withDelay, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * 处理请求结果response
 * @receiver Flowable<HttpResponse<T>>
 * @param defaultValue T?
 * @return Flowable<T>
 */
fun <T> Flowable<HttpResponse<T>>.handleResult(
    defaultValue: T? = null
): Flowable<T> {
    return this.flatMap { httpResponse ->
        if (httpResponse.isSuccess()) {
            // Null data falls back to defaultValue; RxJava 2 rejects null items, so one of the two
            // must be non-null.
            Flowable.just(httpResponse.data ?: defaultValue)
        } else {
            // The server message and code reach subscribers through onError.
            Flowable.error(ApiException(httpResponse.message, httpResponse.code))
        }
    }
}
