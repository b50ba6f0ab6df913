/*
 * Room voices row keyed by text, so each text maps to one path.
 */
package com.syravio.temon_base.model.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.io.Serializable

@Entity(tableName = "voices")
open class VoiceBean: Serializable {
    var path: String? = null
    @PrimaryKey
    var text: String = ""
}
