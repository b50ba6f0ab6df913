/*
 * Adds conversion of ADInfo lists to the String list converters it inherits, using the shared
 * gson; a null value stays null.
 */
package com.syravio.temon_base.model.db

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import com.syravio.temon_base.model.bean.ADInfo

class Converters : RoomConverters() {

    @TypeConverter
    fun fromADInfoList(value: List<ADInfo>?): String? {
        return value?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun toADInfoList(value: String?): List<ADInfo>? {
        return value?.let {
            // The TypeToken keeps the ADInfo element type, which erasure would lose, so Gson
            // builds ADInfo objects and not maps.
            val type = object : TypeToken<List<ADInfo>>() {}.type
            gson.fromJson(it, type)
        }
    }
}
