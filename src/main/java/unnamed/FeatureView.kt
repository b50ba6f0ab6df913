/*
 * Marker view interface that adds nothing beyond BaseView.
 */
package unnamed

import com.syravio.temon_base.base.BaseView

interface FeatureView : BaseView
