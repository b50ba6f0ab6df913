/*
 * Describes one serializable output slot: its index, board type, ck, btl, cell flag and lock-use
 * flag. serialName maps the type to a board label.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

open class OutBean :Serializable{

    var index: Int = 0
        set(value) {
            field = value
        }
    var type: Int = 0
        set(value) {
            field = value
        }

    var ck: String? = null
        set(value) {
            field = value
        }

    var isCell: Boolean = false
        set(value) {
            field = value
        }


    //false未使用  true使用
    var isUseLock:Boolean = false

    var btl: Int = 0
        set(value) {
            field = value
        }


    fun serialName(): String{
        // Type 0 means unused, 5 a multifunction board and 3 a temperature-control board; every
        // other value, including 1 or a negative value, is labelled main board.
        return when(type){
            0 -> "未使用"
            5 -> "多功能板"
            3 -> "温控板"
            else -> "主板"
        }
    }



    override fun toString(): String {
        return "OutBean(index=$index, type=$type, ck=$ck, btl=$btl, isCell=$isCell, isUseLock=$isUseLock)"
    }


}
