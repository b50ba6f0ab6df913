/*
 * Serializable value holding a use flag, display name, ck and btl, each with a default.
 */
package vi.com.temon.model.bean

import java.io.Serializable

data class Serial(var isUse: Boolean = false,
                  var name: String? = null,
                  var ck: String? = null,
                  var btl: Int = 0) : Serializable
