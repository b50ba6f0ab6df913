/*
 * Holds an event identifier with an optional tag and payload. Each constructor sets one more of
 * these fields than the one before it and leaves the rest null.
 */
package vi.com.temon.model.bean

class EventBean {
    var eventId: Enum<*>? = null // 事件于 EventEnum
    var tag: String? = null
    var `object`: Any? = null

    constructor() {}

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

    override fun toString(): String {
        // The quote and brace characters become strings before joining, so the output reads like
        // EventBean{eventId=X, tag='t', object=o}.
        return "EventBean{" +
                "eventId=" + eventId +
                ", tag='" + tag + '\''.toString() +
                ", object=" + `object` +
                '}'.toString()
    }
}
