/*
 * Serializable wrapper that holds one optional SerialInfo together with a schemaVersion that
 * starts at 1.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class AuxiliarySerialSnapshot : Serializable {

    var schemaVersion: Int = 1

    var serialInfo: SerialInfo? = null

}
