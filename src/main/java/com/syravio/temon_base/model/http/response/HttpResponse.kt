/*
 * Generic wrapper for an HTTP reply holding a code, message and typed payload.
 */
package com.syravio.temon_base.model.http.response

class HttpResponse<T> {

    ///状态码
    var code: Int = 0
    var message: String? = null

    // 装载json中的信息，成员变量名必须为 data
    var data: T? = null

    // 自定义方法：业务执行成功
    fun isSuccess(): Boolean {
        // Only code 1 counts as success.
        return  code== 1
    }
}
