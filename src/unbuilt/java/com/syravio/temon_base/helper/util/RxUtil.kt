package com.syravio.temon_base.helper.util

import unnamed.k31
import unnamed.sw
import unnamed.v2

/**
 * Each call to rxSchedulerHelper builds a new sw, and T comes from the call site.
 */
@Suppress("unused")
object RxUtil {
    /**
     * 线程调度
     * @param T 数据类型
     * @return 转换结果
     */
    fun <T> rxSchedulerHelper(): sw<T, T> =
        sw { upstream ->
            upstream.M(k31.b())
                .A(v2.a())
        }
}
