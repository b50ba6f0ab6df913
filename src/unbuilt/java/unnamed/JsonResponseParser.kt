/*
 * Contract for turning a JSON object into a typed TCP validation result.
 */
package unnamed

import com.google.gson.JsonObject

/**
 * 协议响应解析规则。
 */
interface JsonResponseParser<T> {
    fun parse(json: JsonObject): TcpValidationResult<T>
}
