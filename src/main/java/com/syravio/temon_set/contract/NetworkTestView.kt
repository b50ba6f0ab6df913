package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BaseView

/** The network test page: it only shows the idle countdown besides its own probe results. */
interface NetworkTestView : BaseView
