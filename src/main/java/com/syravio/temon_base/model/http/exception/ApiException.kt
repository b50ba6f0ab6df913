package com.syravio.temon_base.model.http.exception

/**
 * A server answer whose business code is not success: carries the server's message and code.
 */
class ApiException(message: String?, val code: Int) : RuntimeException(message)
