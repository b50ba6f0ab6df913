/*
 * Fills SetActivity's centerIntro from the "centerIntro" intent extra during ARouter injection,
 * and keeps the current value when the extras or the key are missing.
 */
package com.syravio.temon_set.ui.activity

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

/**
 * ARouter自动注入代码
 * */
class `SetActivity$$ARouter$$Autowired` : ISyringe {

    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        // A target that is not a SetActivity makes this cast throw ClassCastException.
        val substitute = target as SetActivity
        val bundle = substitute.intent.extras
        substitute.centerIntro = if (null == bundle) substitute.centerIntro else bundle.getString("centerIntro", substitute.centerIntro)
    }
}
