package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.core.OnboardTempConfig
import com.syravio.temon_set.databinding.FragmentOnboardCapabilityEditorBinding

/**
 * Editor of the board's own temperature groups (onboard_groups / simple_target_mode): one row per
 * group with enable, mode (off/cool/heat), target and dead-zone temperature, plus clock sync.
 * Written from its callers: TemperatureControlFragment passes `args(childInstallation)`, whose
 * environment is `{"onboardTempConfig": {...}}`, and saves through EnvironmentControlEditor.
 */
open class OnboardCapabilityEditorFragment :
    SimpleFragment<FragmentOnboardCapabilityEditorBinding>(), EnvironmentControlEditor {

    private class Row(val group: OnboardTempConfig.Group, val enabled: CheckBox, val mode: TextView, val target: EditText, val deadZone: EditText)

    private val gson = Gson()
    private var config = OnboardTempConfig()
    private val rows = mutableListOf<Row>()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentOnboardCapabilityEditorBinding.inflate(inflater, container, false)

    override fun initEventAndData() {
        val installation = arguments?.getString(ARG_INSTALLATION)
            ?.let { runCatching { gson.fromJson(it, MainBoardInstallation::class.java) }.getOrNull() }
        config = installation?.environment?.getAsJsonObject("onboardTempConfig")
            ?.let { runCatching { gson.fromJson(it, OnboardTempConfig::class.java) }.getOrNull() }
            ?: config
        bind()
    }

    private fun bind() {
        binding.onboardTempEditor.removeAllViews()
        rows.clear()
        config.groups.forEach { group ->
            val line = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
            line.addView(TextView(requireContext()).apply { text = "温区${group.address}" })
            val enabled = CheckBox(requireContext()).apply { isChecked = group.enabled }
            val mode = TextView(requireContext()).apply {
                tag = group.mode
                text = modeName(group.mode)
                setPadding(24, 0, 24, 0)
                setOnClickListener {
                    val next = ((tag as Int) + 1) % (OnboardTempConfig.MODE_HEAT + 1)
                    tag = next
                    text = modeName(next)
                }
            }
            val target = numberField(group.targetTemp)
            val deadZone = numberField(group.deadZoneTemp)
            listOf(enabled, mode, target, deadZone).forEach(line::addView)
            binding.onboardTempEditor.addView(line)
            rows += Row(group, enabled, mode, target, deadZone)
        }
        binding.syncClock.isChecked = config.syncClock
    }

    private fun numberField(value: Int) = EditText(requireContext()).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        setText(value.toString())
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    }

    private fun modeName(mode: Int) = when (mode) {
        OnboardTempConfig.MODE_OFF -> "关闭"
        OnboardTempConfig.MODE_HEAT -> "加热"
        else -> "制冷"
    }

    override fun payload(): JsonObject? {
        val groups = rows.map { row ->
            val target = row.target.text.toString().trim().toIntOrNull() ?: return null
            val deadZone = row.deadZone.text.toString().trim().toIntOrNull() ?: return null
            if (target !in OnboardTempConfig.TEMP_RANGE || deadZone !in 0..255) return null
            row.group.copy(enabled = row.enabled.isChecked, mode = row.mode.tag as Int, targetTemp = target, deadZoneTemp = deadZone)
        }
        config = OnboardTempConfig(groups, binding.syncClock.isChecked)
        return JsonObject().apply { add("onboardTempConfig", gson.toJsonTree(config)) }
    }

    override suspend fun save(): EnvironmentSaveResult {
        val payload = payload()
            ?: return EnvironmentSaveResult(listOf("温度须为${OnboardTempConfig.TEMP_RANGE.first}~${OnboardTempConfig.TEMP_RANGE.last}，回差须为0~255"), false)
        return EnvironmentSaveResult(payload = payload)
    }

    override fun resetDraft() {
        config = OnboardTempConfig()
        if (view != null) bind()
    }

    companion object {
        private const val ARG_INSTALLATION = "installation"

        fun args(installation: MainBoardInstallation): Bundle = Bundle().apply {
            putString(ARG_INSTALLATION, Gson().toJson(installation))
        }
    }
}
