/*
 * A serializable holder of six integer values, each defaulting to zero.
 */
package vi.com.temon.model.bean

import java.io.Serializable

class LiftHigh : Serializable {
    var h1 = 0
    var h2 = 0
    var h3 = 0
    var h4 = 0
    var h5 = 0
    var h6 = 0
}
