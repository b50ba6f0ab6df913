/*
 * Edits one external temperature-control board: its serial port settings and a single control
 * group, both held as drafts until save. initEventAndData loads the stored serial and
 * TempSendBean, and the bind methods push the drafts into the views. Click handlers change the
 * drafts and then re-bind. save checks and stores the serial first, reconnects auxiliary serial,
 * then turns the edited group into a TempSendBean, stores it, and sends it only when the port is
 * enabled. The group is converted both ways between a target/dead-zone form and the bean's upper
 * and lower bounds.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_base.helper.serial.AuxiliarySerialManager
import com.syravio.temon_base.helper.serial.ExternalTemperatureConfig
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.bean.TempSendBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import org.koin.core.context.GlobalContext
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import unnamed.EnvironmentFragmentBinding
import unnamed.TempEditorBinding
import com.syravio.temon_mainboard.core.BoardCommandResult

/**
 * 独立旧版温控板配置。
 * - 独立串口保存到 SerialInfo.tempSerial。
 */
class ExternalTempBoardEnvironmentFragment : SimpleFragment<EnvironmentFragmentBinding>(), EnvironmentControlEditor {
    /**
     * Resolved from the Koin global container on first use, so Koin must already be started by
     * then.
     */
    private val preferences: BasePreferencesHelper by lazy { GlobalContext.get().get<BasePreferencesHelper>() }
    private val tempEditor: TempEditorBinding get() = binding.onboardTempEditor
    /**
     * Serial settings being edited; written to preferences only by save.
     */
    private var serialDraft = Serial()
    /**
     * Working temperature config; the text fields may hold newer values until readConfig merges
     * them in.
     */
    private var config = OnboardTempConfig()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): EnvironmentFragmentBinding = EnvironmentFragmentBinding.inflate(inflater, container, false)

    override fun initEventAndData() {
        // With no stored tempSerial the draft starts disabled; the name is forced to the board
        // label here, in every handler copy and in save.
        serialDraft = preferences.serialInfo?.tempSerial ?: Serial(false, "温控板")
        serialDraft = serialDraft.copy(name = "温控板")
        // A missing stored bean falls back to the default groups for TEMP_SLOT.
        config = preferences.tempSendBean?.toEditorConfig() ?: defaultConfig()
        tempEditor.mTvDw105SectionTitle.text = "温控参数"
        // Only one group is edited, so the second and third rows of the shared editor layout are
        // hidden.
        tempEditor.mDw105Row2.visibility = View.GONE
        tempEditor.mDw105Row3.visibility = View.GONE
        bindSerial(); bindTemp(); initSerialActions(); initTempActions()
    }

    /**
     * Resets only the temperature draft; the serial draft and stored preferences stay as they are.
     */
    override fun resetDraft() { config = defaultConfig(); bindTemp() }

    override suspend fun save(): EnvironmentSaveResult {
        // A non-positive baud rate is replaced by 9600 before it is checked and stored.
        val serial = serialDraft.copy(name = "温控板", btl = (serialDraft.btl.takeIf { it > 0 } ?: DEFAULT_BAUD))
        // Port and baud are required only when the board is enabled; a disabled port saves even
        // with a blank port name.
        if (serial.isUse && (serial.ck.isNullOrBlank() || serial.btl <= 0))
            return EnvironmentSaveResult(listOf("请先配置温控板串口和波特率"), persisted = false)

        // Other fields of SerialInfo are kept; only tempSerial is replaced.
        val info = preferences.serialInfo ?: SerialInfo()
        info.tempSerial = serial
        val persisted = preferences.saveSerialInfo(info)
        // If storing fails, the temperature settings are not read, stored or sent.
        if (!persisted) return EnvironmentSaveResult(listOf("保存独立温控板串口失败"), persisted = false)
        serialDraft = serial
        // Called after the new tempSerial is stored, so the manager receives preferences that
        // already hold it.
        AuxiliarySerialManager.connectConfigured(preferences)

        // Reads the fields again so values typed since the last re-bind are included.
        config = readConfig()
        val sendBean = config.toLegacyTempSendBean()
        // Stored whether or not the port is enabled.
        preferences.tempSendBean = sendBean
        // 串口未启用时不下发，视为已发送
        val effect = if (serial.isUse) AuxiliarySerialManager.applyExternalTemperature(preferences, sendBean) else BoardCommandResult.SENT
        // Any result other than SENT becomes one failure line naming the result; persisted stays
        // true and the bean is still returned as the JSON payload.
        return EnvironmentSaveResult(
            failedItems = if (effect == BoardCommandResult.SENT) emptyList() else listOf("独立温控板 $effect"),
            persisted = true,
            payload = ExternalTemperatureConfig.from(sendBean).toJson()
        )
    }

    private fun initSerialActions() {
        // Toggling also fills in the default baud, so the draft does not keep a non-positive baud
        // after a toggle.
        binding.serialToggleRow.setOnClickListener { serialDraft = serialDraft.copy(isUse = !serialDraft.isUse, name = "温控板", btl = serialDraft.btl.takeIf { it > 0 } ?: DEFAULT_BAUD); bindSerial() }
        // Input is trimmed, and a null result becomes an empty port name, which bindSerial shows
        // as unset.
        binding.serialPortRow.setOnClickListener { VioDialog.Builder().setTitle("修改温控板串口").setEdit(true).setMaxLength(20).setInputType(InputType.TYPE_CLASS_TEXT).setEditText(serialDraft.ck ?: "").setPositiveButton("确定") { _, s -> serialDraft = serialDraft.copy(name = "温控板", ck = s?.trim().orEmpty()); bindSerial() }.setNegativeButton("取消", null).show(childFragmentManager) }
        // A selection that does not parse as an integer falls back to 9600.
        binding.baudRateRow.setOnClickListener { VioDialog.Builder().setTitle("修改温控板波特率").setItems(BAUD_ITEMS) { s, _ -> serialDraft = serialDraft.copy(name = "温控板", btl = s?.toIntOrNull() ?: DEFAULT_BAUD); bindSerial() }.show(childFragmentManager) }
    }

    private fun initTempActions() {
        // readConfig runs first because bindTemp rewrites every text field; without it, typed but
        // unsaved numbers would be lost. Both handlers keep only the first group.
        tempEditor.mIvDw105Enable1.setOnClickListener { config = readConfig(); val first = config.groups.first(); config = config.copy(groups = listOf(first.copy(enabled = !first.enabled))).sanitized(TEMP_SLOT); bindTemp() }
        // Any mode other than 2 becomes 2, and 2 becomes 1.
        tempEditor.mTvDw105Mode1.setOnClickListener { config = readConfig(); val first = config.groups.first(); val next = if (first.mode == 2) 1 else 2; config = config.copy(groups = listOf(first.copy(mode = next))).sanitized(TEMP_SLOT); bindTemp() }
    }

    private fun bindSerial() {
        binding.serialIcon.setImageResource(if (serialDraft.isUse) R.mipmap.ic_true else R.mipmap.ic_circle)
        binding.serialTitle.text = "旧版温控板"
        binding.serialPortText.text = (serialDraft.ck ?: "").let { if (it.isBlank()) "未设置" else it }
        binding.baudRateText.text = (serialDraft.btl.takeIf { it > 0 } ?: DEFAULT_BAUD).toString()
    }

    private fun bindTemp() {
        // Sanitized before display, so the views show the same values that readConfig and save
        // work from.
        val first = config.sanitized(TEMP_SLOT).groups.first()
        tempEditor.mIvDw105Enable1.setImageResource(if (first.enabled) R.mipmap.ic_true else R.mipmap.ic_circle)
        tempEditor.mTvDw105Mode1.text = if (first.mode == 2) "加热" else "制冷"
        tempEditor.mEtDw105Target1.setText(first.targetTemp.toString())
        tempEditor.mEtDw105Dead1.setText(first.deadZoneTemp.toString())
        tempEditor.mEtDw105DefrostPeriod1.setText(first.defrostPeriodHours.toString())
        tempEditor.mEtDw105DefrostDuration1.setText(first.defrostDurationMinutes.toString())
    }

    /**
     * Empty or unparsable text yields the fallback, e.g. "abc" with fallback 5 gives 5.
     */
    private fun EditText.intValue(defaultValue: Int): Int =
        text?.toString()?.trim()?.toIntOrNull() ?: defaultValue

    /**
     * Merges the four numeric fields into the first group, keeping its enabled flag and mode; a
     * blank field keeps the previous value instead of becoming zero.
     */
    private fun readConfig(): OnboardTempConfig {
        val first = config.sanitized(TEMP_SLOT).groups.first()
        return OnboardTempConfig(listOf(first.copy(
            targetTemp = tempEditor.mEtDw105Target1.intValue(first.targetTemp),
            deadZoneTemp = tempEditor.mEtDw105Dead1.intValue(first.deadZoneTemp),
            defrostPeriodHours = tempEditor.mEtDw105DefrostPeriod1.intValue(first.defrostPeriodHours),
            defrostDurationMinutes = tempEditor.mEtDw105DefrostDuration1.intValue(first.defrostDurationMinutes)
        )), true).sanitized(TEMP_SLOT)
    }

    private fun defaultConfig(): OnboardTempConfig = OnboardTempConfig(OnboardTempConfig.defaultGroups(TEMP_SLOT), true).sanitized(TEMP_SLOT)

    // 模式：1 = 制冷（T1），2 = 加热（T3）
    private fun TempSendBean.toEditorConfig(): OnboardTempConfig {
        // Heating is chosen only when T3 is on and T1 is off; both on reads as cooling.
        val mode = if (useT3 && !useT1) 2 else 1
        val target = if (mode == 2) Upper3 else Lower1
        // Example: cooling with Lower1 5 and Upper1 8 gives target 5 and dead zone 3; a zero or
        // negative span is raised to 1.
        val span = if (mode == 2) Upper3 - Lower3 else Upper1 - Lower1
        // enabled is true if T1 or T3 is on; both defrost values become 1 when T2 is on and 0
        // otherwise.
        return OnboardTempConfig(listOf(OnboardTempConfig.Group(
            TEMP_SLOT,
            useT1 || useT3,
            mode,
            target,
            span.coerceAtLeast(1),
            if (useT2) 1 else 0,
            if (useT2) 1 else 0
        )), true).sanitized(TEMP_SLOT)
    }

    private fun OnboardTempConfig.toLegacyTempSendBean(): TempSendBean {
        val first = sanitized(TEMP_SLOT).groups.first()
        val target = first.targetTemp
        // A dead zone under 1 is raised to 1, so each upper bound stays above its lower bound.
        val span = first.deadZoneTemp.coerceAtLeast(1)
        return TempSendBean().apply {
            // At most one of T1 and T3 is set; a disabled group clears both.
            useT1 = first.enabled && first.mode == 1
            useT3 = first.enabled && first.mode == 2
            // T2 is on when either defrost value is positive.
            useT2 = first.defrostPeriodHours > 0 || first.defrostDurationMinutes > 0
            // Example: target 5 and dead zone 3 give Upper1 8, Lower1 5, Upper3 5, Lower3 2, and
            // toEditorConfig reads the same target and dead zone back.
            Upper1 = target + span
            Lower1 = target
            // The T2 bounds are fixed and do not depend on the edited values.
            Upper2 = -1
            Lower2 = -10
            Upper3 = target
            Lower3 = target - span
        }
    }

    private companion object {
        const val DEFAULT_BAUD = 9600
        /**
         * Options for the baud dialog; each parses as an integer.
         */
        val BAUD_ITEMS = arrayOf("2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400")
        /**
         * Slot number passed to sanitized, defaultGroups and Group for the single edited group.
         */
        private const val TEMP_SLOT = 1
    }
}
