/*
 * Edits a draft of a main board's onboard temperature groups and light mode, then turns that draft
 * into a JSON payload. The starting environment comes from the connected board's installation when
 * the board is Ready, or else from the JSON string in the fragment arguments. It is parsed into
 * onboardConfig and lightConfig, the two fields the methods share. The bind methods copy this
 * state into the views, and the click handlers read the typed values back through readConfig
 * before changing a group and redrawing. initEventAndData must run before any listener or payload
 * call, because all of them read the binding.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_set.R
import org.koin.core.context.GlobalContext
import unnamed.BoardEnvironmentConfig
import unnamed.BoardModel
import unnamed.BoardState
import unnamed.CabinetAddress
import unnamed.IncludedBinding
import unnamed.LightControlConfig
import unnamed.LightMode
import unnamed.MainBoardController
import unnamed.MainBoardInstallation
import unnamed.OnboardEnvironmentBinding
import unnamed.OnboardTempBinding
import unnamed.RequestSource

class OnboardEnvironmentFragment : SimpleFragment<OnboardEnvironmentBinding>(), EnvironmentControlEditor {

    companion object {
        private const val ARG_ENVIRONMENT = "environment"
        private const val ARG_DRIVER_ID = "driver_id"
        private const val ARG_ADH_STYLE = "adh_style"
        /**
         * A null installation gives an empty bundle. The environment is stored with toString and
         * parsed back in environmentJson.
         */
        private fun argumentsFor(installation: MainBoardInstallation?) =
            Bundle().apply {
                installation?.let {
                    putString(ARG_DRIVER_ID, it.driverId)
                    it.environment?.let { environment -> putString(ARG_ENVIRONMENT, environment.toString()) }
                }
            }
        /**
         * The ADH flag changes several things: the defaults start disabled, the dead zone and
         * defrost fields are hidden, disabled rows show a separate mode label, and readConfig
         * marks the whole config as not enabled.
         */
        fun adhStyle(installation: MainBoardInstallation?) = OnboardEnvironmentFragment().apply { arguments = argumentsFor(installation).apply { putBoolean(ARG_ADH_STYLE, true) } }
        fun create(installation: MainBoardInstallation?) = OnboardEnvironmentFragment().apply { arguments = argumentsFor(installation) }
    }

    /**
     * group is a snapshot taken each time rows() runs, so a Row goes stale once onboardConfig
     * changes.
     */
    data class Row(val container: View, val enable: ImageView, val mode: TextView, val target: EditText, val deadZoneLabel: TextView, val deadZone: EditText, val defrostLabel: TextView, val defrostPeriod: EditText, val defrostDivider: TextView, val defrostDuration: EditText, val group: RequestSource.Group)
    private val controller: MainBoardController by lazy { GlobalContext.get().scopeRegistry.rootScope.get() }
    private val gson = Gson()
    private var onboardConfig = RequestSource()
    private var lightConfig: LightControlConfig? = null
    private val adhStyle get() = arguments?.getBoolean(ARG_ADH_STYLE) == true
    private val connected get() = controller.boardState.value as? BoardState.Ready
    private val definition get() = controller.definitions.firstOrNull { it.id == driverId }
    private val driverId get() = connected?.installation?.driverId ?: arguments?.getString(ARG_DRIVER_ID)
    /**
     * The spec value is used only when it is positive; null, zero or a negative value gives 3. For
     * example, 2 stays 2, while 0 becomes 3.
     */
    private val maxAddress get() = definition?.profile?.extraConfigSpec?.maxCabinetAddress?.takeIf { it > 0 } ?: 3
    private val controls: OnboardTempBinding get() = binding.onboardTempEditor
    private val light: IncludedBinding get() = binding.lightControlEditor
    private val lightSpec: BoardModel get() = definition?.profile?.extraConfigSpec?.light ?: BoardModel.UNSUPPORTED
    /**
     * The live installation comes first. The argument string is parsed only when no Ready board
     * supplies an environment, and null is returned when neither exists.
     */
    private fun environmentJson() = connected?.installation?.environment ?: arguments?.getString(ARG_ENVIRONMENT)?.let { gson.fromJson(it, JsonObject::class.java) }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) = OnboardEnvironmentBinding.inflate(inflater, container, false)

    override fun initEventAndData() {
        controls.title.text = "板载温控"
        light.root.visibility = if (lightSpec == BoardModel.UNSUPPORTED) View.GONE else View.VISIBLE
        // Any parse error, including a malformed argument string thrown inside environmentJson, is
        // caught here and leaves config null, so the defaults apply.
        val config = runCatching { gson.fromJson(environmentJson(), BoardEnvironmentConfig::class.java) }.getOrNull()
        onboardConfig = config?.onboardTemp?.withMaxAddress(maxAddress) ?: defaultConfig()
        lightConfig = config?.light?.clampAddresses(maxAddress)
        // Values are bound before the listeners are attached, so the handlers start from the
        // loaded config.
        bindRows()
        bindLight()
        initRows()
        initLight()
    }

    private fun defaultConfig() =
        if (adhStyle) {
            // For maxAddress 3, this builds groups 1 to 3, each disabled with mode 1 and target
            // 25.
            RequestSource((1..maxAddress).map { address -> RequestSource.Group(address, enabled = false, mode = 1, target = 25) }, enabled = false).withMaxAddress(maxAddress)
        } else {
            RequestSource(RequestSource.defaultGroups(maxAddress), enabled = true).withMaxAddress(maxAddress)
        }

    /**
     * There are always three rows for addresses 1 to 3, whatever maxAddress is. A missing group
     * becomes RequestSource.Group(address) with its defaults.
     */
    private fun rows(): List<Row> {
        val groups = onboardConfig.withMaxAddress(maxAddress).groups.associateBy { it.address }
        return listOf(
            row(1, controls.mDw105Row1, controls.mIvDw105Enable1, controls.mTvDw105Mode1, controls.mEtDw105Target1, controls.mTvDw105DeadLabel1, controls.mEtDw105Dead1, controls.mTvDw105DefrostLabel1, controls.mEtDw105DefrostPeriod1, controls.mTvDw105DefrostDivider1, controls.mEtDw105DefrostDuration1, groups),
            row(2, controls.mDw105Row2, controls.mIvDw105Enable2, controls.mTvDw105Mode2, controls.mEtDw105Target2, controls.mTvDw105DeadLabel2, controls.mEtDw105Dead2, controls.mTvDw105DefrostLabel2, controls.mEtDw105DefrostPeriod2, controls.mTvDw105DefrostDivider2, controls.mEtDw105DefrostDuration2, groups),
            row(3, controls.mDw105Row3, controls.mIvDw105Enable3, controls.mTvDw105Mode3, controls.mEtDw105Target3, controls.mTvDw105DeadLabel3, controls.mEtDw105Dead3, controls.mTvDw105DefrostLabel3, controls.mEtDw105DefrostPeriod3, controls.mTvDw105DefrostDivider3, controls.mEtDw105DefrostDuration3, groups)
        )
    }

    private fun row(address: Int, container: View, enable: ImageView, mode: TextView, target: EditText, deadLabel: TextView, dead: EditText, defrostLabel: TextView, defrostPeriod: EditText, defrostDivider: TextView, defrostDuration: EditText, groups: Map<Int, RequestSource.Group>) =
        Row(container, enable, mode, target, deadLabel, dead, defrostLabel, defrostPeriod, defrostDivider, defrostDuration, groups[address] ?: RequestSource.Group(address))

    private fun bindRows() {
        rows().forEach { row ->
            val visible = row.group.address <= maxAddress
            // When maxAddress is 2, row 3 is hidden, and readConfig leaves it out.
            row.container.visibility = if (visible) View.VISIBLE else View.GONE
            row.enable.setImageResource(if (row.group.enabled) R.mipmap.ic_true else R.mipmap.ic_circle)
            // Mode 2 gets its own label, and every other mode value gets the other label.
            row.mode.text = if (adhStyle && !row.group.enabled) "常温" else if (row.group.mode == 2) "加热" else "制冷"
            val advancedVisible = !adhStyle
            row.deadZoneLabel.visibility = visible(advancedVisible)
            row.deadZone.visibility = visible(advancedVisible)
            row.defrostLabel.visibility = visible(advancedVisible)
            row.defrostDivider.visibility = visible(advancedVisible)
            row.defrostPeriod.visibility = visible(advancedVisible)
            row.defrostDuration.visibility = visible(advancedVisible)
            // These setText calls overwrite whatever was typed, so each rebind must come after
            // readConfig has captured the fields, as currentRow and updateGroup do.
            row.target.setText(row.group.target.toString())
            row.deadZone.setText(row.group.deadZone.toString())
            row.defrostPeriod.setText(row.group.defrostPeriod.toString())
            row.defrostDuration.setText(row.group.defrostDuration.toString())
        }
    }

    private fun initRows() {
        rows().forEach { row ->
            row.enable.setOnClickListener {
                // Each currentRow call reads the typed values back first, so edits to other fields
                // survive the toggle and the rebind.
                updateGroup(currentRow(row.group.address).group.copy(enabled = !currentRow(row.group.address).group.enabled))
                bindRows()
            }
            row.mode.setOnClickListener {
                val current = currentRow(row.group.address)
                // Any mode other than 2 becomes 2, and 2 becomes 1. For example, 0 becomes 2.
                updateGroup(current.group.copy(mode = if (current.group.mode == 2) 1 else 2))
                bindRows()
            }
        }
    }

    private fun bindLight() {
        if (lightSpec == BoardModel.UNSUPPORTED) return
        // Both buttons are first reset to the off colours. Then the on button is highlighted for
        // ALWAYS_ON, and the off button for any other mode.
        val off = intArrayOf(resources.getColor(R.color.white), resources.getColor(R.color.white_hint))
        val active = intArrayOf(resources.getColor(R.color.app_yellow), resources.getColor(R.color.app_yellow_light))
        light.offButton.setBgColor(off)
        light.onButton.setBgColor(off)
        (if (currentLight().mode == LightMode.ALWAYS_ON) light.onButton else light.offButton).setBgColor(active)
    }

    private fun initLight() {
        light.offButton.setOnClickListener { updateLight(LightMode.ALWAYS_OFF) }
        light.onButton.setOnClickListener { updateLight(LightMode.ALWAYS_ON) }
        // The extra button is hidden, so only the off and on modes can be picked.
        light.extraButton.visibility = View.GONE
    }

    /**
     * With no light config, the default is ALWAYS_OFF with the default cabinet address and
     * addresses 1 to maxAddress. Clamping runs in both cases.
     */
    private fun currentLight() = (lightConfig ?: LightControlConfig(LightMode.ALWAYS_OFF, listOf(CabinetAddress.defaultAddress()), (1..maxAddress).toList())).clampAddresses(maxAddress)

    // Takes over the values typed into the rows before looking one up.
    private fun currentRow(address: Int): Row {
        onboardConfig = readConfig()
        return rows().first { it.group.address == address }
    }

    private fun updateGroup(update: RequestSource.Group) {
        val current = readConfig()
        // Groups are matched by address. If no group has update.address, the draft keeps only the
        // typed values and ignores the update.
        onboardConfig = current.copy(groups = readConfig().groups.map { if (it.address == update.address) update.normalized() else it })
    }

    private fun updateLight(mode: LightMode) {
        // Only the mode changes; the addresses stay as currentLight gives them.
        lightConfig = currentLight().copy(mode = mode)
        bindLight()
    }

    override fun payload(): JsonObject {
        onboardConfig = readConfig()
        // The light is null when the spec is UNSUPPORTED, and Gson leaves null fields out by
        // default, so the key is then missing from the payload.
        return gson.toJsonTree(BoardEnvironmentConfig(onboardTemp = onboardConfig, light = currentLight().takeIf { lightSpec != BoardModel.UNSUPPORTED })).asJsonObject
    }

    private fun readConfig(): RequestSource {
        // Each field falls back to the stored value when its text is empty or not a number. Every
        // group is normalized, and enabled is false in ADH style.
        val visible = rows().filter { it.group.address <= maxAddress }
        val groups = visible.map { row -> row.group.copy(target = row.target.intValue(row.group.target), deadZone = row.deadZone.intValue(row.group.deadZone), defrostPeriod = row.defrostPeriod.intValue(row.group.defrostPeriod), defrostDuration = row.defrostDuration.intValue(row.group.defrostDuration)).normalized() }
        return RequestSource(groups = groups, enabled = !adhStyle).withMaxAddress(maxAddress)
    }

    /**
     * The result carries the same JSON that payload produces, including the typed values.
     */
    override fun save() = EnvironmentSaveResult(payload = payload())

    /**
     * Nulling lightConfig makes currentLight return its default. The listeners from initRows stay
     * attached because the views are not replaced.
     */
    override fun resetDraft() {
        onboardConfig = defaultConfig()
        lightConfig = null
        bindRows()
        bindLight()
    }

    // Falls back to the given value when the field is empty or not a number.
    private fun EditText.intValue(fallback: Int) = text?.toString()?.trim()?.toIntOrNull() ?: fallback

    private fun visible(show: Boolean) = if (show) View.VISIBLE else View.GONE

}
