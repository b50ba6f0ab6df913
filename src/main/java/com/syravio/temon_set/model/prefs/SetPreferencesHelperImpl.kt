/*
 * Stores LiftHigh in shared preferences as a JSON string under SP_LIFT_BEAN, using the Gson
 * instance and preferences inherited from the base class. Reading deserializes the stored string,
 * and writing serializes the given value. Unless another name is passed, the preferences file is
 * "temon_sp".
 */
package com.syravio.temon_set.model.prefs

import android.content.Context
import android.text.TextUtils
import com.syravio.temon_base.model.prefs.BasePreferencesHelperImpl
import com.syravio.temon_set.model.bean.LiftHigh

class SetPreferencesHelperImpl(
    context: Context,
    sharedPreferencesName: String = "temon_sp"
) : BasePreferencesHelperImpl(context, sharedPreferencesName), SetPreferencesHelper {

    override var liftData: LiftHigh?
        get() {
            val jsonString = mSPrefs.getString(SetPreferencesConstants.SP_LIFT_BEAN, "")
            // An empty or absent entry yields a new all-zero LiftHigh instead of null.
            return if (!TextUtils.isEmpty(jsonString)) {
                // 使用继承自 BasePreferencesHelperImpl 的 mGson.fromJson() 进行反序列化
                mGson.fromJson(jsonString, LiftHigh::class.java)
            } else {
                LiftHigh()
            }
        }
        set(value) {
            // 使用继承自 BasePreferencesHelperImpl 的 mGson.toJson() 进行序列化
            val jsonString = value?.let { mGson.toJson(it) } ?: ""
            // Assigning null stores an empty string, which the getter then reads back as a fresh
            // all-zero object; apply() writes in the background.
            mSPrefs.edit().putString(SetPreferencesConstants.SP_LIFT_BEAN, jsonString).apply()
        }
}
