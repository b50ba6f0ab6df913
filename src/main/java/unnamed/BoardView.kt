/*
 * Marker view interface that adds no members to BaseView.
 */
package unnamed

import com.syravio.temon_base.base.BaseView

interface BoardView : BaseView
