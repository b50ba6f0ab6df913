package com.syravio.temon_base.helper.util

import android.annotation.SuppressLint

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

@SuppressLint("CheckResult")
object RxBus {
    /**
     * This bus is created once and shared by every caller of post and both subscribe methods.
     */
    private val bus: FlowableProcessor<Any> = PublishProcessor.create<Any>().toSerialized()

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
    fun <T> toDefaultFlowable(eventType: Class<T>, act: Consumer<T>): Disposable {
        // RxUtil.rxSchedulerHelper is applied before subscribe, so the threads of act follow that
        // transformer.
        return bus.ofType(eventType)
            .compose(RxUtil.rxSchedulerHelper())
            .subscribe(act)
    }

    /**
     * 得到被观察的事件
     * @param eventType 类型
     * @return 事件
     */
    fun <T> toFlowable(eventType: Class<T>): Flowable<T> {
        // Unlike toDefaultFlowable, no RxUtil transformer is applied here.
        return bus.ofType(eventType)
    }
}
