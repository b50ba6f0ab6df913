/*
 * Room entity for table ad_info with the same ad fields as ADBean plus a generated id; toADBean
 * copies the fields across.
 */
package com.syravio.temon_base.model.bean

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "ad_info")
open class ADInfo : Serializable {

    /**
     * While id is still 0, Room treats it as unset and assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var path: String? = null

    var name: String? = null

    var type = 0

    var position = 0

    var duration = 0

    override fun toString(): String {
        return "ADInfo(path=$path, name=$name, type=$type)"
    }


    /**
     * Arguments follow ADBean's constructor order, so id is not carried over.
     */
    fun toADBean(): ADBean {
        return ADBean(path, name, type, position, duration)
    }

}
