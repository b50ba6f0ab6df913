/*
 * Extends the base preferences contract with one nullable, readable and writable LiftHigh
 * property.
 */
package com.syravio.temon_set.model.prefs

import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.model.bean.LiftHigh

/**
 * 设置模块专属偏好抽象
 */
interface SetPreferencesHelper : BasePreferencesHelper {
    var liftData: LiftHigh?
}
