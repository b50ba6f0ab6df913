/*
 * Holds the string keys under which base settings and serialized config objects are stored in
 * shared preferences, one constant per stored value.
 */
package com.syravio.temon_base.model.prefs

object BasePreferencesConstants {
    /**
     * These are plain vals rather than const, so each use reads a property on the object instead
     * of an inlined literal.
     */
    val SP_FIRST_OPEN = "sp_first_open"
    val SP_CONFIG_STATUS = "is_config"
    val SP_LOCAL_IMEI = "sp_local_imei"
    val SP_DEVICE_INFO = "sp_device_info"
    val SP_SERIAL_INFO = "sp_serial_info"
    val SP_NET_CONFIG_NEW = "sp_net_config_new" //新版网络配置
    val SP_NET_CONFIG_SIGN = "sp_net_config_sign"
    val SP_CONFIG_INFO_BEAN = "sp_config_info_bean"
    val SP_APP_LANGUAGE = "sp_app_language"
    val SP_DEV_MODEL = "sp_dev_model" //设备型号
    val SP_CONFIG_OUT_EXT = "sp_config_out_ext"
    val SP_CONFIG_SHOW_BEAN = "sp_config_show_bean"
    val SP_CONFIG_UI = "sp_config_ui"
    val SP_TEMP_SEND_BEAN = "sp_temp_send_bean"
    val SP_ENVIRONMENT_CONTROL_SOURCE = "sp_environment_control_source"
    val SP_OSS_UPLOAD = "sp_oss_upload"
    /**
     * Keys for the two custom-function switches.
     */
    val SP_NAIL_MACHINE_ENABLED = "sp_nail_machine_enabled"
    val SP_DOUYIN_COUPON_ENABLED = "sp_douyin_coupon_enabled"

}
