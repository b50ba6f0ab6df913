package vi.com.temon.ui

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

/**
 * ARouter自动注入代码
 * */
class `TipActivity$$ARouter$$Autowired` : ISyringe {

    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val substitute = target as TipActivity
        val bundle = substitute.intent.extras
        substitute.mHint = if (null == bundle) substitute.mHint else bundle.getString("hint", substitute.mHint)
        substitute.mCenterType = if (null == bundle) substitute.mCenterType else bundle.getInt("centerType", substitute.mCenterType)
        substitute.mMessage = if (null == bundle) substitute.mMessage else bundle.getString("message", substitute.mMessage)
    }
}
