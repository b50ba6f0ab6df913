package vi.com.temon.ui

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

/**
 * ARouter自动注入代码
 * */
class `ProDetailActivity$$ARouter$$Autowired` : ISyringe {

    private var serializationService: SerializationService? = null

    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val substitute = target as ProDetailActivity
        val bundle = substitute.intent.extras
        substitute.ch = if (null == bundle) substitute.ch else bundle.getInt("ch", substitute.ch)
    }
}
