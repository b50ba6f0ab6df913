package com.syravio.temon_base.helper.util

import android.annotation.SuppressLint
import android.content.Context

import androidx.core.content.ContextCompat

object PermissionChecker {
    @SuppressLint("WrongConstant")
    fun checkSelfPermission(context: Context?, permission: String?): Boolean {
        // A null context gives false, a null permission throws at !!, and the result is true only
        // when ContextCompat.checkSelfPermission returns 0.
        return if (context == null) {
            false
        } else ContextCompat.checkSelfPermission(context, permission!!) == 0
    }
}
