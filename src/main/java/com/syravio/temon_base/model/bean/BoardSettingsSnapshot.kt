/*
 * Serializable board settings snapshot whose schemaVersion defaults to 1; its other fields stay
 * null until set.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class BoardSettingsSnapshot : Serializable {
    var schemaVersion: Int = 1
    var serialInfo: SerialInfo? = null
    var configOutExt: ConfigOutExt? = null
}
