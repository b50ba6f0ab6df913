/*
 * Copies the routed "centerType" int extra into NetSetActivity.mCenterType, keeping the field's
 * current value when the extra is absent.
 */
package com.syravio.temon_set.ui.activity

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

// ARouter resolves this class by name when injecting NetSetActivity
class `NetSetActivity$$ARouter$$Autowired` : ISyringe {

    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)

        // The cast is unchecked; a target of another type throws ClassCastException.
        val substitute = target as NetSetActivity
        substitute.mCenterType =
            substitute.intent.getIntExtra("centerType", substitute.mCenterType)
    }
}
