/*
 * OkHttp interceptor that logs one line before each call and one after it, tagged with the source
 * name. It logs only the scheme, host and path, so the query string is not logged. A failed call
 * is logged with its elapsed time, and the IOException is then rethrown unchanged.
 */
package com.syravio.temon_base.helper.util

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response

import unnamed.InsightLogger

class NetworkSummaryInterceptor(private val source: String) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val urlWithoutQuery = request.url().run {
      "${scheme()}://${host()}${encodedPath()}"
    }

    val startTime = System.nanoTime()
    val tag = "[NETWORK][$source]"

    InsightLogger.info(tag, "--> ${request.method()} $urlWithoutQuery")

    return try {
      val response = chain.proceed(request)
      // Elapsed time is measured with nanoTime around chain.proceed and truncated to whole
      // milliseconds.
      val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
      InsightLogger.info(tag, String.format(Locale.US, "<-- %d %s %dms", response.code(), urlWithoutQuery, durationMs))
      response
    } catch (e: IOException) {
      val durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
      InsightLogger.error(tag, "<-- FAILED $urlWithoutQuery ${durationMs}ms", e)
      throw e
    }
  }
}
