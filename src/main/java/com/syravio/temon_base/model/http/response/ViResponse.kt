/*
 * Generic nested reply with string code, message and typed payload, with no success check.
 */
package com.syravio.temon_base.model.http.response

//请求嵌套结构
class ViResponse<T> {

    var respCode: String? = null
    var respMsg: String? = null

    // 装载json中的信息，成员变量名必须为 data
    var data: T?=null
}
