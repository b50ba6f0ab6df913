/*
 * Supplies the DW105 editor as the shared onboard environment screen with no overrides of its own.
 */
package com.syravio.temon_set.ui.activity.fragment

class DW105EnvironmentFragment : BaseOnboardEnvironmentFragment()
