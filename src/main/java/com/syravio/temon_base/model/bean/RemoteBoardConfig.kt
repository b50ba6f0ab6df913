/*
 * Serializable remote board settings. The nullable Boolean and Int fields stay null when unset,
 * unlike boardCapacity and baudRate, which default to 0.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class RemoteBoardConfig : Serializable {
    var profileId: String? = null
    var boardCapacity: Int = 0
    var port: String? = null
    var baudRate: Int = 0
    var autoDetectPort: Boolean? = null
    var m102Encrypted: Boolean? = null
    var connectStatus: Int? = null
    var groups: List<RemoteBoardConfigGroup>? = null
}
