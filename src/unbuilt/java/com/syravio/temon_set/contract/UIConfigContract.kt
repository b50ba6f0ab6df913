/*
 * UI configuration contract: the View is plain BaseView, and the Presenter reads and writes a
 * nullable ConfigUI.
 */
package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.ConfigUI

/**
 * UI配置
 */
interface UIConfigContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View> {
        fun getConfigUI(): ConfigUI?
        fun setConfigUI(configUI: ConfigUI?)
    }
}
