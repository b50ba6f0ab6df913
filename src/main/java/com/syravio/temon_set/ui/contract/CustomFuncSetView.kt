package com.syravio.temon_set.ui.contract

import com.syravio.temon_base.base.BaseView

/** Custom-function settings screen: shows the stored switches again. */
interface CustomFuncSetView : BaseView {
    fun updateConfig()
}
