package com.syravio.temon_base.helper.util

import android.annotation.SuppressLint

import unnamed.co
import unnamed.nw
import unnamed.nx0
import unnamed.sv
import unnamed.yi

@SuppressLint("CheckResult")
object RxBus {
    /**
     * This bus is created once and shared by every caller of post and both subscribe methods.
     */
    private val bus: nw<Any> = nx0.S<Any>().Q()

    /**
     * 发布事件
     */
    fun post(event: Any) {
        bus.onNext(event)
    }

    /**
     * 订阅事件
     * @param eventType 观察的事件的类型
     * @param act 事件发起的回调
     */
    fun <T> toDefaultFlowable(eventType: Class<T>, act: yi<T>): co {
        // RxUtil.rxSchedulerHelper is applied before H, so the threads of act follow that
        // transformer.
        return bus.C(eventType)
            .g(RxUtil.rxSchedulerHelper())
            .H(act)
    }

    /**
     * 得到被观察的事件
     * @param eventType 类型
     * @return 事件
     */
    fun <T> toFlowable(eventType: Class<T>): sv<T> {
        // Unlike toDefaultFlowable, no RxUtil transformer is applied here.
        return bus.C(eventType)
    }
}
