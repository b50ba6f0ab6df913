/*
 * A mutable event payload that pairs an enum event id with an optional tag and an arbitrary
 * object. Each secondary constructor sets only the fields it takes and leaves the rest null.
 * toString renders all three fields.
 */
package com.syravio.temon_base.model.bean

class EventBean {
    var eventId: Enum<*>? = null
    var tag: String? = null
    var `object`: Any? = null

    constructor(eventId: Enum<*>) {
        this.eventId = eventId
    }

    constructor(eventId: Enum<*>, `object`: Any) {
        this.eventId = eventId
        this.`object` = `object`
    }

    constructor(eventId: Enum<*>, tag: String, `object`: Any) {
        this.eventId = eventId
        this.tag = tag
        this.`object` = `object`
    }

    constructor()

    override fun toString(): String {
        return "EventBean{" +
                "eventId=" + eventId +
                ", tag='" + tag + '\'' +
                ", object=" + `object` +
                '}'
    }
}
