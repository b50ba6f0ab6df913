/*
 * Converts values to and from Gson JsonObjects; decode returns a CodecResult.
 */
package com.syravio.temon_mainboard.api

import com.google.gson.JsonObject

interface JsonCodec<T> {
    fun decode(json: JsonObject): CodecResult<T>
    fun encode(value: T): JsonObject
}
