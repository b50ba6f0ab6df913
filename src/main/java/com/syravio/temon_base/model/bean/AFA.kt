/*
 * Carries a single integer status that defaults to 0.
 */
package com.syravio.temon_base.model.bean

class AFA {

    var status = 0
}
