/*
 * Holds a result code, message and success flag, which defaults to unsuccessful.
 */
package com.syravio.temon_base.model.bean

class OssBean {

    var code:String?=null
    var message:String?=null
    var success:Boolean=false
}
