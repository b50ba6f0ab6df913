/*
 * Serializable pairing of a board capacity, which defaults to 0, with an optional OutExt list.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class ConfigOutExt : Serializable {
    var boardCapacity: Int = 0
    var outExt: List<OutExt>? = null
}
