/*
 * Codec for this board's external actions: encode returns a deep copy of the JSON, and decode
 * always fails.
 */
package com.syravio.temon_mainboard.boards.zj_tcn_sd

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec

internal object ZjTcnSdExternalActionCodec : JsonCodec<JsonObject> {
    /**
     * The Gson deepCopy means later changes to the result leave the input unchanged.
     */
    override fun encode(value: JsonObject): JsonObject = value.deepCopy()

    override fun decode(json: JsonObject): CodecResult<JsonObject> =
        CodecResult.failure<JsonObject>("zj_tcn_sd actions are local-only")
}
