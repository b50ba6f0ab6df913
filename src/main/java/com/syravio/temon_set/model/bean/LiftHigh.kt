/*
 * Holds six integer lift heights, h1 to h6, all zero by default.
 */
package com.syravio.temon_set.model.bean

import java.io.Serializable

class LiftHigh : Serializable {
    var h1 = 0
    var h2 = 0
    var h3 = 0
    var h4 = 0
    var h5 = 0
    var h6 = 0
}
