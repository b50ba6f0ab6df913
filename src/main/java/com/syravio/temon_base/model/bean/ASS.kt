/*
 * Carries a single integer screenStatus that defaults to 0.
 */
package com.syravio.temon_base.model.bean

class ASS {

    var screenStatus = 0
}
