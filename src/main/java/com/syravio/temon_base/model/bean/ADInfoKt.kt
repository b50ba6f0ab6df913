/*
 * Maps a nullable ADInfo list to ADBeans and returns null, not an empty list, when the receiver is
 * null.
 */
package com.syravio.temon_base.model.bean

fun List<ADInfo>?.toADBeanList(): List<ADBean>? {
    return this?.map {
        it.toADBean()
    }
}
