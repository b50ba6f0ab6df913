/*
 * Mutable holder for a location lookup: place names, coordinates, timezone, network fields and a
 * status string.
 */
package vi.com.temon.model.bean

import android.text.TextUtils

class LocationInfo {

    var country: String? = null

    var countryCode: String? = null

    var region: String? = null

    var regionName: String? = null

    var city: String? = null

    var lat = 0.0

    var lon = 0.0

    var timezone: String? = null

    var isp: String? = null

    var org: String? = null

    var `as`: String? = null

    var zip: String? = null

    var query: String? = null

    var status: String? = null
    /**
     * TextUtils.equals accepts null, so a missing status returns false instead of throwing.
     */
    fun success(): Boolean {
        return TextUtils.equals(status, "success")
    }
}
