/*
 * Carries a single integer aesStatus that defaults to 0.
 */
package com.syravio.temon_base.model.bean

class AES {

    var aesStatus = 0
}
