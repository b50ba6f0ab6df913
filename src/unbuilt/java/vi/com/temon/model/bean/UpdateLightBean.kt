/*
 * Message based on MsgBase carrying LightBean setups, starting as an empty ArrayList rather than
 * null.
 */
package vi.com.temon.model.bean

import com.syravio.temon_base.model.bean.MsgBase

class UpdateLightBean : MsgBase() {
    var setup: List<LightBean> = ArrayList()
}
