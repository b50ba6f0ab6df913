/*
 * Edits a relay light's control mode and up to three daily time windows, reading the saved
 * installation from fragment arguments and turning the form back into a JSON payload. create()
 * packs the installation and driver id into arguments. initEventAndData() parses the stored
 * environment into a mode and exactly three schedules, wires the mode buttons, then calls bind()
 * to fill the views. payload() reads the text fields back, and save() reports an error when
 * payload() returns an empty object. Driver "s102" uses the M102 types with a per-window enabled
 * flag; other drivers use LightControlConfig under a "lightControl" key and keep windows only.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.core.view.isGone
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.core.ControlWindow
import com.syravio.temon_mainboard.core.LightControlConfig
import com.syravio.temon_mainboard.core.LightControlMode
import com.syravio.temon_mainboard.core.LightSchedule
import com.syravio.temon_mainboard.core.M102ControlWindow
import com.syravio.temon_mainboard.core.M102LightControl
import com.syravio.temon_mainboard.core.M102LightSchedule
import com.syravio.temon_set.R
import com.syravio.temon_set.databinding.LightControlEditorBinding
import com.syravio.temon_set.databinding.LightEditorBinding

class RelayLightEditorFragment : SimpleFragment<LightEditorBinding>(), EnvironmentControlEditor {

    companion object {
        private const val ARG_INSTALLATION = "installation"
        private const val ARG_DRIVER_ID = "driver_id"

        /**
         * The installation is serialized whole with Gson, and the driver id is also stored on its
         * own so payload() and bind() can branch without reparsing.
         */
        fun create(installation: MainBoardInstallation): RelayLightEditorFragment {
            return RelayLightEditorFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_INSTALLATION, Gson().toJson(installation))
                    putString(ARG_DRIVER_ID, installation.driverId)
                }
            }
        }
    }

    private val gson = Gson()
    private var mode: LightControlMode = LightControlMode.ALWAYS_ON
    /**
     * Always three entries, one per row of fields and checkboxes, since bind() and payload() index
     * them by position; only the first starts enabled.
     */
    private var schedules: List<LightSchedule> = List(3) { LightSchedule(enabled = it == 0) }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): LightEditorBinding {
        return LightEditorBinding.inflate(inflater, container, false)
    }

    override fun initEventAndData() {
        // A parse failure at any step yields null, which falls through to the ALWAYS_ON defaults
        // below.
        val installation = arguments?.getString(ARG_INSTALLATION)
            ?.let { runCatching { gson.fromJson(it, MainBoardInstallation::class.java) }.getOrNull() }
        val config = installation?.environment?.let { runCatching { gson.fromJson(it, com.google.gson.JsonObject::class.java) }.getOrNull() }
        val m102 = installation?.driverId == "s102"
        if (m102) {
            val current = runCatching { gson.fromJson(config, M102LightControl::class.java) }.getOrNull()
            mode = current?.mode ?: LightControlMode.ALWAYS_ON
            // Stored schedules are cut to three and padded to three. For example, one stored
            // schedule gets two padded entries, and the first of them is enabled because the
            // padding list counts from 0.
            schedules = current?.schedules?.map { LightSchedule(it.enabled, ControlWindow(it.window.startMinuteOfDay, it.window.endMinuteOfDay)) }.orEmpty()
                .take(3).plus(List((3 - (current?.schedules?.size ?: 0)).coerceAtLeast(0)) { LightSchedule(it == 0) })
        } else {
            // This format nests the settings under "lightControl", while the s102 branch reads the
            // whole environment object.
            val current = config?.getAsJsonObject("lightControl")?.let {
                runCatching { gson.fromJson(it, LightControlConfig::class.java) }.getOrNull()
            }
            mode = current?.mode ?: LightControlMode.ALWAYS_ON
            // Missing windows are padded with all-day windows, and every entry is marked enabled
            // because this format keeps no flag.
            schedules = (current?.windows.orEmpty().take(3) +
                List((3 - (current?.windows?.size ?: 0)).coerceAtLeast(0)) { ControlWindow.allDay() })
                .map { LightSchedule(true, it) }
        }
        light.btnAlwaysOff.setOnClickListener {
            mode = LightControlMode.ALWAYS_OFF
            bindMode()
        }
        light.btnAlwaysOn.setOnClickListener {
            mode = LightControlMode.ALWAYS_ON
            bindMode()
        }
        light.btnScheduled.setOnClickListener {
            mode = LightControlMode.SCHEDULED
            bindMode()
        }
        bind()
    }

    override fun payload(): JsonObject {
        val driverId = arguments?.getString(ARG_DRIVER_ID)
        // Always-off and always-on modes send no windows, so any typed times are ignored.
        if (mode != LightControlMode.SCHEDULED) {
            return gson.toJsonTree(
                if (driverId == "s102") M102LightControl(mode, emptyList())
                else LightControlConfig(mode, emptyList(), listOf(1), emptyList()),
            ).asJsonObject
        }
        // Every row must parse. One bad row makes the inline lambda return an empty object from
        // payload() itself, which save() treats as invalid.
        val times = fields.mapIndexed { index, pair ->
            val start = minute(pair.first.text.toString().trim(), schedules[index].window.startMinuteOfDay)
            val end = minute(pair.second.text.toString().trim(), schedules[index].window.endMinuteOfDay)
            // start == end is checked before the 24:00 conversion, so 00:00 to 24:00 (0 and 1440)
            // passes and is stored as 0 to 0.
            if (start == null || end == null || start == end) return JsonObject()
            // an end of 24:00 is stored as midnight
            LightSchedule(
                enabled[index].isChecked,
                ControlWindow(start, if (end == 1440) 0 else end),
            )
        }
        // For non-s102 drivers only the windows are sent, and the checkbox states are dropped.
        return if (driverId == "s102") {
            gson.toJsonTree(M102LightControl(mode, if (mode == LightControlMode.SCHEDULED) times.map {
                M102LightSchedule(it.enabled, M102ControlWindow(it.window.startMinuteOfDay, it.window.endMinuteOfDay))
            } else emptyList())).asJsonObject
        } else gson.toJsonTree(
            LightControlConfig(
                mode,
                if (mode == LightControlMode.SCHEDULED) times.map { it.window } else emptyList(),
                listOf(1),
                emptyList(),
            ),
        ).asJsonObject
    }

    override fun resetDraft() {
        mode = LightControlMode.ALWAYS_ON
        schedules = List(3) { LightSchedule(enabled = it == 0) }
        bind()
    }

    override suspend fun save(): EnvironmentSaveResult {
        val payload = payload()
        // An empty object from payload() is the only failure signal; it yields the error text with
        // a false flag.
        return if (payload.size() == 0) EnvironmentSaveResult(listOf("灯光时间段无效"), false) else
            EnvironmentSaveResult(payload = payload)
    }

    private fun bind() {
        bindMode()
        schedules.forEachIndexed { index, schedule ->
            enabled[index].isChecked = schedule.enabled
            // Checkboxes are hidden for non-s102 drivers, whose format has no per-window flag.
            enabled[index].isGone = arguments?.getString(ARG_DRIVER_ID) != "s102"
            fields[index].first.setText(formatTime(schedule.window.startMinuteOfDay))
            fields[index].second.setText(
                if (schedule.window.endMinuteOfDay == 0) "24:00" else formatTime(schedule.window.endMinuteOfDay),
            )
        }
    }

    /** Mode taps rebind only the buttons and the schedule group, so typed times stay. */
    private fun bindMode() {
        // Every button is reset to the normal colors first, so only the current mode stays
        // highlighted.
        val selected = intArrayOf(resources.getColor(R.color.app_yellow), resources.getColor(R.color.app_yellow_light))
        val normal = intArrayOf(resources.getColor(R.color.white), resources.getColor(R.color.white_hint))
        light.btnAlwaysOff.setBgColor(normal)
        light.btnAlwaysOn.setBgColor(normal)
        light.btnScheduled.setBgColor(normal)
        when (mode) {
            LightControlMode.ALWAYS_OFF -> light.btnAlwaysOff.setBgColor(selected)
            LightControlMode.ALWAYS_ON -> light.btnAlwaysOn.setBgColor(selected)
            LightControlMode.SCHEDULED -> light.btnScheduled.setBgColor(selected)
            else -> {}
        }
        light.scheduleGroup.isGone = mode != LightControlMode.SCHEDULED
    }

    /**
     * This list is rebuilt from the binding on each read. Its order must match schedules, because
     * rows are paired with schedules by index.
     */
    private val fields: List<Pair<EditText, EditText>>
        get() = listOf(
            light.startTime1 to light.endTime1,
            light.startTime2 to light.endTime2,
            light.startTime3 to light.endTime3,
        )

    private val enabled: List<CheckBox>
        get() = listOf(light.scheduleEnabled1, light.scheduleEnabled2, light.scheduleEnabled3)

    // "24:00" maps to 1440, the end of the day
    private fun minute(value: String, fallback: Int): Int? {
        if (value == "24:00") return 1440
        // Accepts hours 0 to 23 with one or two digits and minutes with two digits. For example,
        // "7:05" gives 7*60+5 = 425, while "24:30" or "7:5" give null.
        val match = Regex("""([01]?\d|2[0-3]):([0-5]\d)""").matchEntire(value) ?: return null
        return match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt()
    }

    /**
     * 425 formats as "07:05". A stored midnight end of 0 is shown as "24:00" by bind().
     */
    private fun formatTime(value: Int) =
        "%02d:%02d".format(value / 60, value % 60)

    /**
     * The views live in a nested binding included in the fragment's layout.
     */
    private val light: LightControlEditorBinding
        get() = binding.lightControlEditor
}
