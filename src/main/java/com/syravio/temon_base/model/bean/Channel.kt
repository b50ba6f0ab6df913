/*
 * Room entity for the channels table, storing one channel number and price per row.
 */
package com.syravio.temon_base.model.bean

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import java.io.Serializable

@Entity(tableName = "channels")
open class Channel : Serializable {
    @PrimaryKey(autoGenerate = true)
	var id: Long = 0
	var no = 0
	var price: Long = 0

    constructor()

    /**
     * Room ignores this constructor and uses the no-argument one, and id stays 0 so Room generates
     * it on insert.
     */
    @Ignore
    constructor(no: Int, price: Long) {
        this.no = no
        this.price = price
    }
}
