package com.syravio.temon_base.helper.util

import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Each call to rxSchedulerHelper builds a new FlowableTransformer, and T comes from the call site.
 */
@Suppress("unused")
object RxUtil {
    /**
     * 线程调度
     * @param T 数据类型
     * @return 转换结果
     */
    fun <T> rxSchedulerHelper(): FlowableTransformer<T, T> =
        FlowableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
}
