/*
 * Holds the string keys under which local storage entries are saved and read; the restart-count
 * getter returns the same string as APPRESTART_COUNT.
 */
package unnamed

/**
 * 本地存储所用的键名。
 */
object SpKeys {
    const val FIRST_OPEN = "sp_first_open"

    const val IS_CONFIG = "is_config"

    const val LIGHT_STATUS = "sp_light_status"

    const val LOCAL_IMEI = "sp_local_imei"
    const val DEVICE_INFO = "sp_device_info"

    const val NET_CONFIG = "sp_net_config_new"
    const val COIN_INFO = "sp_coin_info"

    const val VERSION_STYLE = "version_style"
    const val LAMP_BEAN = "sp_lamp_bean"
    const val SHOW_AD = "sp_show_ad"

    /**
     * Readable directly or through appRestartCountKey below; both give this same key.
     */
    const val APPRESTART_COUNT = "sp_apprestart_count"
    const val SERIAL_INFO = "sp_serial_info"

    /** 重启计数的键名。 */
    val appRestartCountKey: String get() = APPRESTART_COUNT
}
