package com.syravio.temon_base.helper.util

import com.syravio.temon_base.model.bean.EventBean

/**
 * Posts an [EventBean] on [RxBus].
 */
object EventUtil {
    fun sendEvent(eventId: Enum<*>) {
        RxBus.post(EventBean(eventId))
    }

    fun sendEvent(eventId: Enum<*>, data: Any?) {
        RxBus.post(if (data == null) EventBean(eventId) else EventBean(eventId, data))
    }
}
