/*
 * Settings-home contract: the View adds nothing to BaseView. The Presenter pairs nullable getters
 * and setters for the network, info and dev config beans with device-identity lookups, cleanup
 * actions and a test call.
 */
package com.syravio.temon_set.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigNetBean

import verify.VerifyResult

/**
 * 首页设置 相关接口
 */
interface SetContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View> {

        /**
         * 网络配置信息
         */
        fun getNetConfigBean(): ConfigNetBean?

        fun setNetConfigBean(netConfigBean: ConfigNetBean?)

        /**
         * 正式配置信息
         */
        fun getConfigInfoBean(): ConfigInfoBean?

        fun setConfigInfoBean(configInfoBean: ConfigInfoBean?)

        fun getConfigDevBean(): ConfigDevBean?

        fun setConfigDevBean(devBean: ConfigDevBean?)

        fun getImei(): String

        fun getOfflineAdminDeviceId(): String

        fun removeAllProductRecord()

        fun testApi()

        fun deleteAllTemp()

        /**
         * Because code is nullable, implementations must handle a missing code, and the outcome
         * comes back as a VerifyResult.
         */
        fun verifyMaintenanceTemporaryKey(code: String?, deviceId: String): VerifyResult
    }
}
