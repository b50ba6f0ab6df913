/*
 * Holds ch as text, and parseCh turns it into an Int.
 */
package com.syravio.temon_base.model.bean

class ARG {

    var ch: String? = null

    fun parseCh(): Int? {
        return try {
            // toIntOrNull gives null for a null, non-numeric or out-of-range ch, so "12" yields 12
            // and "x" yields null.
            ch?.toIntOrNull()
        } catch (exception: Exception) {
            null
        }
    }
}
