/*
 * Function-configuration contract: the Presenter gets and sets a nullable ConfigInfoBean, and the
 * View exposes a single updateConfig callback.
 */
package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.ConfigInfoBean

/**
 * 功能配置 相关接口
 */
interface FuncContract {

    interface View : BaseView{
        fun updateConfig()
    }

    interface Presenter : BasePresenter<View> {
        /**
         * 同步配置数据
         */
        fun getConfigInfoBean(): ConfigInfoBean?

        fun setConfigInfoBean(configInfoBean: ConfigInfoBean?)
    }
}
