/*
 * Describes one call-log entry whose fields Gson maps from the keys id, name, number, date,
 * duration and type. Every value is a nullable string, so date and duration are not parsed.
 */
package com.syravio.temon_base.model.bean

import com.google.gson.annotations.SerializedName

class CallLogBean {
	/**
	 * The JSON key id fills callLogId.
	 */
	@SerializedName("id")
    var callLogId: String? = null

	@SerializedName("name")
    var name: String? = null

	@SerializedName("number")
    var number: String? = null

	@SerializedName("date")
    var date: String? = null

	@SerializedName("duration")
    var duration: String? = null

	@SerializedName("type")
    var type: String? = null
    /**
     * A null field prints as null inside the quotes.
     */
    override fun toString(): String {
        return "CallLog{" +
                "callLogId='" + callLogId + '\'' +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", date='" + date + '\'' +
                ", duration='" + duration + '\'' +
                ", type='" + type + '\'' +
                '}'
    }
}
