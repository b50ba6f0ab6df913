/*
 * Returns a fresh Retrofit builder with RxJava2 call adaptation and Gson conversion. Callers still
 * set a base URL, and optionally a client, before build().
 */
package com.syravio.temon_base.model.http.factory

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {
    fun createBaseBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
    }
}
