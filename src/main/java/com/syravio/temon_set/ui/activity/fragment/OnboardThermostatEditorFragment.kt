/*
 * Thermostat editor that adds nothing to OnboardCapabilityEditorFragment and inherits all its
 * behavior.
 */
package com.syravio.temon_set.ui.activity.fragment

class OnboardThermostatEditorFragment : OnboardCapabilityEditorFragment()
