/*
 * Supplies the ADH815/SK918 editor by reusing the shared onboard environment screen with adhStyle
 * switched on.
 */
package com.syravio.temon_set.ui.activity.fragment

class ADH815SK918EnvironmentFragment : BaseOnboardEnvironmentFragment() {
    override val adhStyle = true
}
