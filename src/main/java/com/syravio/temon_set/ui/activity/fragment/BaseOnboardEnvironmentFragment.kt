/*
 * Edits a draft of onboard temperature settings for up to three cabinet addresses, plus a light
 * control mode, and sends both through BoardExtraConfigApplier. initEventAndData loads the saved
 * configs from preferences, sanitized against maxAddress, binds them to the views and then wires
 * the click listeners. onboardConfig and lightConfig hold the draft between binds. rows() rebuilds
 * the three view rows from onboardConfig on every call. Click handlers and save() first pull typed
 * text back into onboardConfig through readConfig, so edits survive a rebind.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible

import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_base.helper.serial.COMHelper
import com.syravio.temon_base.helper.serial.mainboard.BoardExtraConfigApplier
import com.syravio.temon_base.helper.serial.mainboard.BoardExtraConfigUpdate
import com.syravio.temon_base.helper.serial.mainboard.control.ControlWindow
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlMode
import com.syravio.temon_base.helper.serial.mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_base.helper.serial.mainboard.core.LightSettingSpec
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_set.R

import org.koin.core.context.GlobalContext

import unnamed.OnboardEnvironmentBinding

abstract class BaseOnboardEnvironmentFragment : SimpleFragment<OnboardEnvironmentBinding>(), EnvironmentControlEditor {
    /**
     * Subclasses override this to switch the defaults, mode labels and visible fields, and to
     * clear syncClock in readConfig.
     */
    open val adhStyle = false
    var onboardConfig: OnboardTempConfig = OnboardTempConfig()
    /**
     * A null value means there is no saved or edited light setting yet, and currentLight() then
     * builds its default.
     */
    private var lightConfig: LightControlConfig? = null
    val preferences: BasePreferencesHelper by lazy { GlobalContext.get().get<BasePreferencesHelper>() }
    /**
     * This is read again from COMHelper on every access, so a board change between calls is picked
     * up.
     */
    val spec: BoardExtraConfigSpec get() = COMHelper.currentBoardExtraConfigSpec()
    /**
     * A non-positive cabinet count falls back to 3. For example, 0 gives 3 and 2 gives 2, so row 3
     * is hidden in bindRows and dropped in readConfig.
     */
    val maxAddress: Int get() = spec.maxCabinetAddress.takeIf { it > 0 } ?: 3
    private val controls get() = binding.onboardTempEditor
    private val light get() = binding.lightControlEditor

    /**
     * Holds the views of one fixed row with the group they show. It is rebuilt by rows() and never
     * stored, so group reflects onboardConfig at the time of the call.
     */
    data class Row(
        val container: View,
        val enableView: ImageView,
        val modeView: TextView,
        val targetView: EditText,
        val deadZoneLabelView: TextView,
        val deadZoneView: EditText,
        val defrostLabelView: TextView,
        val defrostPeriodView: EditText,
        val defrostDividerView: TextView,
        val defrostDurationView: EditText,
        val group: OnboardTempConfig.Group
    )

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): OnboardEnvironmentBinding = OnboardEnvironmentBinding.inflate(inflater, container, false)

    override fun initEventAndData() {
        binding.onboardTempEditor.mTvDw105SectionTitle.text = "板载温控"
        /**
         * The light editor stays in the layout but is hidden when the board has no light support.
         * bindLight and updateLight also return early in that case.
         */
        binding.lightControlEditor.root.isVisible = spec.light != LightSettingSpec.UNSUPPORTED
        /**
         * The config must be loaded before binding, because bindRows and rows() read
         * onboardConfig.
         */
        onboardConfig = preferences.onboardTempConfig?.sanitized(maxAddress) ?: defaultConfig()
        lightConfig = preferences.lightControlConfig?.sanitized(maxAddress)
        /**
         * Values are bound first and listeners attached after, so setText here happens before any
         * handler exists.
         */
        bindRows()
        bindLight()
        initRows()
        initLight()
    }

    override fun resetDraft() {
        onboardConfig = defaultConfig()
        // Clearing lightConfig makes currentLight() fall back to always off with an all-day
        // window, as on a first run.
        lightConfig = null
        bindRows()
        bindLight()
    }

    override suspend fun save(): EnvironmentSaveResult {
        // Typed values are captured into the draft before applying, so they are what gets
        // persisted.
        onboardConfig = readConfig()
        val applyResult = BoardExtraConfigApplier.apply(
            preferences = preferences,
            spec = spec,
            update = BoardExtraConfigUpdate(
                onboardTempConfig = onboardConfig,
                lightControlConfig = if (spec.light != LightSettingSpec.UNSUPPORTED) currentLight() else null
            )
        )
        return EnvironmentSaveResult(failedItems = applyResult.failedItems)
    }

    fun readConfig(): OnboardTempConfig {
        return OnboardTempConfig(
            groups = rows().filter { it.group.address <= maxAddress }.map { row ->
                row.group.copy(
                    targetTemp = row.targetView.intValue(row.group.targetTemp),
                    deadZoneTemp = row.deadZoneView.intValue(row.group.deadZoneTemp),
                    defrostPeriodHours = row.defrostPeriodView.intValue(row.group.defrostPeriodHours),
                    defrostDurationMinutes = row.defrostDurationView.intValue(row.group.defrostDurationMinutes)
                ).sanitized()
            },
            syncClock = !adhStyle
        ).sanitized(maxAddress)
    }

    /** Parses the trimmed text as an integer, falling back to [defaultValue]. */
    fun EditText.intValue(defaultValue: Int): Int {
        // Blank text or text such as "4.5" returns defaultValue, because toIntOrNull rejects
        // decimals.
        return text?.toString()?.trim()?.toIntOrNull() ?: defaultValue
    }

    private fun defaultConfig(): OnboardTempConfig {
        return if (adhStyle) {
            OnboardTempConfig(
                groups = (1..maxAddress).map { OnboardTempConfig.Group(address = it, enabled = false, mode = 1, targetTemp = 25) },
                syncClock = false
            ).sanitized(maxAddress)
        } else {
            OnboardTempConfig(
                groups = OnboardTempConfig.defaultGroups(maxAddress),
                syncClock = true
            ).sanitized(maxAddress)
        }
    }

    private fun bindRows() {
        rows().forEach { row ->
            row.container.isVisible = row.group.address <= maxAddress
            row.enableView.setImageResource(if (row.group.enabled) R.mipmap.ic_true else R.mipmap.ic_circle)
            // In ADH style a disabled row always shows the room-temperature label, whatever its
            // mode. Otherwise mode 2 shows the heating label and any other value shows cooling.
            row.modeView.text = when {
                adhStyle && !row.group.enabled -> "常温"
                row.group.mode == 2 -> "加热"
                else -> "制冷"
            }
            row.targetView.setText(row.group.targetTemp.toString())
            row.deadZoneView.setText(row.group.deadZoneTemp.toString())
            // In ADH style the dead zone and defrost fields are hidden but still filled, so
            // readConfig reads back the bound values unchanged.
            val showExtra = !adhStyle
            row.deadZoneLabelView.visibility = visible(showExtra)
            row.deadZoneView.visibility = visible(showExtra)
            row.defrostLabelView.visibility = visible(showExtra)
            row.defrostDividerView.visibility = visible(showExtra)
            row.defrostPeriodView.visibility = visible(showExtra)
            row.defrostDurationView.visibility = visible(showExtra)
            row.defrostPeriodView.setText(row.group.defrostPeriodHours.toString())
            row.defrostDurationView.setText(row.group.defrostDurationMinutes.toString())
        }
    }

    private fun bindLight() {
        if (spec.light == LightSettingSpec.UNSUPPORTED) return
        // The board light config has no scheduled mode, so its button is hidden. initLight also
        // ignores clicks on it.
        light.extraButton.isVisible = spec.light != LightSettingSpec.BOARD_LIGHT_CONFIG
        val bgColor = intArrayOf(resources.getColor(R.color.white), resources.getColor(R.color.white_hint))
        val selectColor = intArrayOf(resources.getColor(R.color.app_yellow), resources.getColor(R.color.app_yellow_light))
        // All three buttons are reset to the plain background first, and then only the current
        // mode is highlighted.
        light.offButton.setBgColor(bgColor)
        light.onButton.setBgColor(bgColor)
        light.extraButton.setBgColor(bgColor)
        when (currentLight().mode) {
            LightControlMode.ALWAYS_OFF -> light.offButton.setBgColor(selectColor)
            LightControlMode.ALWAYS_ON -> light.onButton.setBgColor(selectColor)
            LightControlMode.SCHEDULED -> light.extraButton.setBgColor(selectColor)
            else -> Unit
        }
    }

    private fun initRows() {
        rows().forEach { row ->
            row.enableView.setOnClickListener {
                // currentRow re-reads the typed text into onboardConfig first, so toggling does
                // not discard unsaved field edits.
                val group = currentRow(row.group.address)?.group ?: return@setOnClickListener
                updateGroup(group.copy(enabled = !group.enabled))
                bindRows()
            }
            row.modeView.setOnClickListener {
                val group = currentRow(row.group.address)?.group ?: return@setOnClickListener
                // Only mode 2 flips to 1. Any other value, such as 1 or 0, becomes 2.
                updateGroup(group.copy(mode = if (group.mode == 2) 1 else 2))
                bindRows()
            }
        }
    }

    private fun initLight() {
        light.offButton.setOnClickListener { updateLight(LightControlMode.ALWAYS_OFF) }
        light.onButton.setOnClickListener { updateLight(LightControlMode.ALWAYS_ON) }
        light.extraButton.setOnClickListener {
            if (spec.light != LightSettingSpec.BOARD_LIGHT_CONFIG) {
                updateLight(LightControlMode.SCHEDULED)
            }
        }
    }

    private fun updateLight(mode: LightControlMode) {
        if (spec.light == LightSettingSpec.UNSUPPORTED) return
        // Copying from currentLight() keeps the sanitized windows and addresses and changes only
        // the mode.
        lightConfig = currentLight().copy(mode = mode)
        bindLight()
    }

    private fun currentLight(): LightControlConfig {
        // The default covers every address from 1 to maxAddress, for example [1, 2, 3] when
        // maxAddress is 3.
        val config = lightConfig ?: LightControlConfig(
            LightControlMode.ALWAYS_OFF,
            listOf(ControlWindow.allDay()),
            (1..maxAddress).toList()
        )
        val sanitized = config.sanitized(maxAddress)
        // The board light config has no scheduled mode, so fall back to always off.
        return if (spec.light == LightSettingSpec.BOARD_LIGHT_CONFIG && sanitized.mode == LightControlMode.SCHEDULED) {
            sanitized.copy(mode = LightControlMode.ALWAYS_OFF)
        } else {
            sanitized
        }
    }

    private fun currentRow(address: Int): Row? {
        // This refreshes onboardConfig from the views as a side effect, so the returned row
        // carries the values currently typed.
        onboardConfig = readConfig()
        return rows().firstOrNull { it.group.address == address }
    }

    private fun updateGroup(group: OnboardTempConfig.Group) {
        // The views are read again here, so other rows keep their typed values when one group is
        // replaced.
        val config = readConfig()
        onboardConfig = config.copy(
            groups = config.groups.map { item ->
                if (item.address == group.address) group.sanitized() else item
            }
        )
    }

    private fun visible(show: Boolean): Int = if (show) View.VISIBLE else View.GONE

    private fun rows(): List<Row> {
        // With associateBy, if two groups share an address, the later one wins. An address with no
        // group shows a Group with only that address set.
        val groups = onboardConfig.sanitized(maxAddress).groups.associateBy { it.address }
        // There are exactly three view rows, for addresses 1 to 3, and their visibility is set
        // against maxAddress in bindRows.
        return listOf(
            Row(
                container = controls.mDw105Row1,
                enableView = controls.mIvDw105Enable1,
                modeView = controls.mTvDw105Mode1,
                targetView = controls.mEtDw105Target1,
                deadZoneLabelView = controls.mTvDw105DeadLabel1,
                deadZoneView = controls.mEtDw105Dead1,
                defrostLabelView = controls.mTvDw105DefrostLabel1,
                defrostPeriodView = controls.mEtDw105DefrostPeriod1,
                defrostDividerView = controls.mTvDw105DefrostDivider1,
                defrostDurationView = controls.mEtDw105DefrostDuration1,
                group = groups[1] ?: OnboardTempConfig.Group(1)
            ),
            Row(
                container = controls.mDw105Row2,
                enableView = controls.mIvDw105Enable2,
                modeView = controls.mTvDw105Mode2,
                targetView = controls.mEtDw105Target2,
                deadZoneLabelView = controls.mTvDw105DeadLabel2,
                deadZoneView = controls.mEtDw105Dead2,
                defrostLabelView = controls.mTvDw105DefrostLabel2,
                defrostPeriodView = controls.mEtDw105DefrostPeriod2,
                defrostDividerView = controls.mTvDw105DefrostDivider2,
                defrostDurationView = controls.mEtDw105DefrostDuration2,
                group = groups[2] ?: OnboardTempConfig.Group(2)
            ),
            Row(
                container = controls.mDw105Row3,
                enableView = controls.mIvDw105Enable3,
                modeView = controls.mTvDw105Mode3,
                targetView = controls.mEtDw105Target3,
                deadZoneLabelView = controls.mTvDw105DeadLabel3,
                deadZoneView = controls.mEtDw105Dead3,
                defrostLabelView = controls.mTvDw105DefrostLabel3,
                defrostPeriodView = controls.mEtDw105DefrostPeriod3,
                defrostDividerView = controls.mTvDw105DefrostDivider3,
                defrostDurationView = controls.mEtDw105DefrostDuration3,
                group = groups[3] ?: OnboardTempConfig.Group(3)
            )
        )
    }

}
