/*
 * Holds the shared-preferences key under which the lift heights are stored.
 */
package com.syravio.temon_set.model.prefs

object SetPreferencesConstants {
    val SP_LIFT_BEAN = "sp_lift_bean"
}
