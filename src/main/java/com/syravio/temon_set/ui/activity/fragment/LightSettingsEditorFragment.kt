/*
 * Keeps the board's built-in light mode as an in-memory draft and returns it to the parent as
 * JSON. create passes the installation environment in as a string, and initEventAndData reads its
 * lightControl part into config, wires the two buttons and paints the selection. Button taps,
 * resetDraft, save and payload all read or write config, and nothing is sent to the board from
 * here.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.core.BoardEnvironmentConfig
import com.syravio.temon_mainboard.core.LightControlConfig
import com.syravio.temon_mainboard.core.LightControlMode
import com.syravio.temon_set.R
import com.syravio.temon_set.databinding.FragmentLightSettingsEditorBinding

/**
 * 主板自带灯光的手动设置页。
 *
 * 页面只维护灯光动作；正式写入交给父容器的统一保存流程处理。
 */
class LightSettingsEditorFragment : SimpleFragment<FragmentLightSettingsEditorBinding>(), EnvironmentControlEditor {

    /**
     * The draft starts as always-off and stays that way when the arguments hold no readable
     * lightControl object.
     */
    private var config = LightControlConfig(
        mode = LightControlMode.ALWAYS_OFF,
    )

    private val gson = Gson()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentLightSettingsEditorBinding {
        return FragmentLightSettingsEditorBinding.inflate(inflater, container, false)
    }

    override fun initEventAndData() {
        val environment = arguments?.getString(ARG_ENVIRONMENT)
        // Malformed environment JSON is swallowed by runCatching and treated as if no environment
        // had been given.
        val current = environment
            ?.let { runCatching { gson.fromJson(it, JsonObject::class.java) }.getOrNull() }
        val lightControl = current?.getAsJsonObject("lightControl")
        // The current default is kept when lightControl is absent or cannot be mapped onto
        // LightControlConfig.
        config = lightControl
            ?.let { runCatching { gson.fromJson(it, LightControlConfig::class.java) }.getOrNull() }
            ?: config

        binding.alwaysOffButton.setOnClickListener { updateMode(LightControlMode.ALWAYS_OFF) }
        binding.alwaysOnButton.setOnClickListener { updateMode(LightControlMode.ALWAYS_ON) }
        renderSelection()
    }

    override fun resetDraft() {
        config = LightControlConfig(mode = LightControlMode.ALWAYS_OFF)
        // This guard lets the parent reset the draft before the page has a view, because
        // renderSelection touches the binding.
        if (view != null) {
            renderSelection()
        }
    }

    override suspend fun save(): EnvironmentSaveResult {
        return EnvironmentSaveResult(payload = payload())
    }

    override fun payload(): JsonObject {
        // The draft is placed in the lightControl field of a BoardEnvironmentConfig, so the JSON
        // has the same shape that initEventAndData reads back.
        return gson.toJsonTree(BoardEnvironmentConfig(lightControl = config)).asJsonObject
    }

    private fun updateMode(mode: LightControlMode) {
        // Only the mode changes, and any other fields loaded from the environment are carried over
        // by copy.
        config = config.copy(mode = mode)
        renderSelection()
    }

    private fun renderSelection() {
        val normalColors = intArrayOf(
            resources.getColor(R.color.white),
            resources.getColor(R.color.white_hint),
        )
        val selectedColors = intArrayOf(
            resources.getColor(R.color.app_yellow),
            resources.getColor(R.color.app_yellow_light),
        )
        // Both buttons are reset to the normal colors first and then only one is highlighted, so
        // any mode other than ALWAYS_ON highlights the off button.
        binding.alwaysOffButton.setBgColor(normalColors)
        binding.alwaysOnButton.setBgColor(normalColors)
        val selected = if (config.mode == LightControlMode.ALWAYS_ON) {
            binding.alwaysOnButton
        } else {
            binding.alwaysOffButton
        }
        selected.setBgColor(selectedColors)
    }

    companion object {
        private const val ARG_ENVIRONMENT = "environment"

        fun create(installation: MainBoardInstallation): LightSettingsEditorFragment {
            return LightSettingsEditorFragment().apply {
                arguments = Bundle().apply {
                    installation.environment?.toString()?.let { putString(ARG_ENVIRONMENT, it) }
                }
            }
        }
    }
}
