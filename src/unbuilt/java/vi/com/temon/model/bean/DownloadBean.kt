/*
 * Serializable holder for a download's integer percentage and status plus a nullable install path.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class DownloadBean : Serializable {
    var percentage: Int = 0
    var status: Int = 0
    var installPath: String? = null
}
