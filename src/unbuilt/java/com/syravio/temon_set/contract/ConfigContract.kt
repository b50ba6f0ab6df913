/*
 * Configuration contract: the View adds no callbacks, and the Presenter exposes mutable serial and
 * config beans, a setConfig action, and a get/set pair for the display bean.
 */
package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigShowBean
import com.syravio.temon_base.model.bean.SerialInfo

/**
 * 配置相关接口
 */
interface ConfigContract {

    interface View : BaseView{
    }

    interface Presenter : BasePresenter<View>{
        /**
         * 配置信息
         */
        var serialInfo: SerialInfo?
        var configInfoBean: ConfigInfoBean?
        fun setConfig()
        fun getConfigShowBean(): ConfigShowBean?
        fun setConfigShowBean(showBean: ConfigShowBean)
    }
}
