/*
 * Serializable network settings, each field defaulting to the matching AppConfig value at
 * creation.
 */
package vi.com.temon.model.bean

import d5.AppConfig
import java.io.Serializable

/**
 * 网络配置
 */
class ConfigNetBean : Serializable {
    var ip: String? = AppConfig.ip
    var topic: String? = AppConfig.topic
    var username: String? = AppConfig.username
    var password: String? = AppConfig.password
}
