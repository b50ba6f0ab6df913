/*
 * Serializable wrapper around a nullable list of OutExt entries.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class ConfigOutExt : Serializable {
    /**
     * [OutExt]
     */
    var outExt: List<OutExt>? = null
}
