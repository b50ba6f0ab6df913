/*
 * Hosts one board capability editor: setup finds the current installation (live connected state
 * first, else JSON from the arguments), looks up that driver's spec for the abstract capability
 * and lets the subclass build a child editor fragment for the container. Saving runs through that
 * child: its save result or payload is narrowed to the selected capability by the child itself or
 * by extractPayload. childInstallation goes the other way, reshaping the stored environment JSON
 * into the form each editor type expects. initEventAndData must run first, since save and reset
 * act only on the child it installs.
 */
package com.syravio.temon_set.ui.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.syravio.temon_base.base.SimpleFragment
import com.syravio.temon_mainboard.MainBoardController
import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.EnvironmentConfig
import com.syravio.temon_mainboard.core.M102EnvironmentConfig
import com.syravio.temon_mainboard.core.M102LightControl
import com.syravio.temon_mainboard.core.M102ThermostatControl
import com.syravio.temon_mainboard.core.OnboardTempConfig
import org.koin.core.context.GlobalContext
import com.syravio.temon_set.databinding.FragmentCapabilityHostBinding

/** 主板参数按能力分页承载页。 */
abstract class CapabilityHostFragment :
    SimpleFragment<FragmentCapabilityHostBinding>(), CapabilityEditor {

    abstract val capability: BoardCapability

    /**
     * Resolved from the Koin root scope on first access rather than at construction.
     */
    val controller: MainBoardController by lazy {
        GlobalContext.get().scopeRegistry.rootScope.get<MainBoardController>()
    }
    val gson = Gson()
    /**
     * Set only when createEditor returns a fragment; save and reset do nothing useful while it is
     * null.
     */
    private var child: Fragment? = null

    /**
     * Follows selectedCapability, so a subclass that overrides it changes what gets saved.
     */
    override fun capabilityForSave(): BoardCapability = selectedCapability()
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentCapabilityHostBinding.inflate(inflater, container, false)

    override fun initEventAndData() {
        val installation = currentInstallation()
        val spec = installation?.let { item ->
            controller.definitions.firstOrNull { it.driverId == item.driverId }
                ?.capabilitySpec(capability)
        }
        // Supported only when an installation exists, a definition with the same driverId exists,
        // and that definition's spec for this capability is marked supported.
        if (installation == null || spec == null || !spec.supported) {
            binding.message.visibility = View.VISIBLE
            binding.message.text = "当前主板不支持此能力"
            return
        }
        binding.message.visibility = View.GONE
        // A null editor from the subclass shows the same unsupported message as an unsupported
        // spec.
        createEditor(spec.editorType, installation)?.let {
            child = it
            childFragmentManager.beginTransaction()
                .replace(binding.container.id, it, "capability-editor")
                .commit()
        } ?: run {
            binding.message.visibility = View.VISIBLE
            binding.message.text = "当前主板不支持此能力"
        }
    }

    override suspend fun saveCapability(): CapabilitySaveResult {
        // A child that is not an EnvironmentControlEditor yields a failure result instead of
        // throwing.
        val editor = (child as? EnvironmentControlEditor)
            ?: return CapabilitySaveResult(failedItems = listOf("当前主板不支持此能力"))
        val result = editor.save()
        if (result.failedItems.isNotEmpty()) return CapabilitySaveResult(failedItems = result.failedItems)
        // The save result's payload wins over editor.payload(); if both are null the save fails
        // with an empty-config message.
        val payload = result.payload ?: editor.payload()
            ?: return CapabilitySaveResult(failedItems = listOf("能力配置为空"))
        val selectedCapability = selectedCapability()
        // An editor that can slice its own payload is trusted first; otherwise extractPayload
        // narrows the raw object.
        val selectedPayload = (editor as? CapabilityPayloadProvider)
            ?.payloadForCapability(selectedCapability) ?: extractPayload(payload)
        return CapabilitySaveResult(payload = selectedPayload)
    }

    override fun resetCapability() {
        (child as? EnvironmentControlEditor)?.resetDraft()
    }

    abstract fun createEditor(editorType: String, installation: MainBoardInstallation): Fragment?

    open fun selectedCapability(): BoardCapability =
        capability

    open fun extractPayload(raw: JsonObject): JsonObject {
        val driverId = currentInstallation()?.driverId
        // For s102 the payload nests each capability under its own key; basic control keeps the
        // whole object.
        if (driverId == "s102") {
            val key = when (capability) {
                BoardCapability.THERMOSTAT -> "thermostatControl"
                BoardCapability.LIGHT -> "lightControl"
                BoardCapability.BASIC_CONTROL -> return raw
            }
            // The thermostat slice keeps compressorDelayEnabled next to the nested object, e.g.
            // {thermostatControl:{…}, lightControl:{…}, compressorDelayEnabled:true} becomes
            // {thermostatControl:{…}, compressorDelayEnabled:true}.
            if (capability == BoardCapability.THERMOSTAT && raw.has(key)) {
                return JsonObject().apply {
                    add(key, raw.getAsJsonObject(key).deepCopy())
                    raw.get("compressorDelayEnabled")?.let { add("compressorDelayEnabled", it.deepCopy()) }
                }
            }
            // Falls back to the whole raw object when the key is absent.
            return raw.getAsJsonObject(key)?.deepCopy() ?: raw
        }
        // Other drivers: the thermostat prefers onboardTempConfig over thermostatControl, and the
        // nested object is returned without deepCopy, unlike the s102 branch.
        return when (capability) {
            BoardCapability.THERMOSTAT -> raw.getAsJsonObject("onboardTempConfig")
                ?: raw.getAsJsonObject("thermostatControl") ?: return raw
            BoardCapability.LIGHT -> raw.getAsJsonObject("lightControl") ?: return raw
            BoardCapability.BASIC_CONTROL -> return raw
        }
    }

    /**
     * The live connected state wins over the arguments; missing or malformed argument JSON gives
     * null.
     */
    fun currentInstallation(): MainBoardInstallation? {
        (controller.state.value as? MainBoardState.Connected)?.installation?.let { return it }
        val json = arguments?.getString(ARG_INSTALLATION) ?: return null
        return runCatching { gson.fromJson(json, MainBoardInstallation::class.java) }.getOrNull()
    }

    fun childInstallation(installation: MainBoardInstallation): MainBoardInstallation {
        // A missing or unparsable environment falls back to a default EnvironmentConfig.
        val environment = runCatching {
            installation.environment?.let { gson.fromJson(it, EnvironmentConfig::class.java) }
        }.getOrNull() ?: EnvironmentConfig()
        val payload = environment.payload(capability)
        val environmentJson = if (installation.driverId != "s102") {
            val editorType = controller.definitions.firstOrNull { it.driverId == installation.driverId }
                ?.capabilitySpec(capability)
                ?.editorType
            when {
                // These editor types take the first available of the capability payload,
                // thermostat, light or the raw environment, deep-copied so the child does not
                // share nodes with the installation.
                editorType == "easy_touch_light" ||
                    editorType == "union_creator_environment" ||
                    editorType == "easy_touch_thermostat" ->
                    (payload ?: environment.thermostat ?: environment.light ?: installation.environment
                        ?: JsonObject()).deepCopy()
                // Thermostat editors of the onboard_groups or simple_target_mode types get a
                // complete group list rather than the saved payload alone.
                capability == BoardCapability.THERMOSTAT &&
                    controller.definitions.firstOrNull { it.driverId == installation.driverId }
                        ?.capabilitySpec(BoardCapability.THERMOSTAT)?.editorType
                        .let { it == "onboard_groups" || it == "simple_target_mode" } -> {
                    // Group count comes from maxCabinetAddress clamped to at least 1, so 0 gives
                    // 1, and a missing definition or value gives 3.
                    val groupCount = controller.definitions
                        .firstOrNull { it.driverId == installation.driverId }
                        ?.profile
                        ?.extraConfigSpec
                        ?.maxCabinetAddress
                        ?.coerceAtLeast(1)
                        ?: 3
                    // For the listed drivers, groups 1..groupCount are built with false, 0 and 25
                    // for the remaining fields; other drivers use OnboardTempConfig's own
                    // defaults.
                    val defaultConfig = if (installation.driverId in ADH_STYLE_DRIVER_IDS) {
                        OnboardTempConfig(
                            (1..groupCount).map { address ->
                                OnboardTempConfig.Group(address, false, 0, 25)
                            },
                            false,
                        )
                    } else {
                        OnboardTempConfig()
                    }
                    // Default groups keyed by address, overlaid with the saved thermostat group fields.
                    val defaultJson = gson.toJsonTree(defaultConfig).asJsonObject
                    val mergedGroups = defaultJson.getAsJsonArray("groups").associateBy(
                        { it.asJsonObject["address"].asInt },
                        { it.asJsonObject },
                    ).toMutableMap()
                    // Only the listed fields are copied from saved groups; a saved address absent
                    // from the defaults becomes a new entry.
                    overlay(mergedGroups, environment.thermostat, ONBOARD_GROUP_FIELDS)
                    val onboardTempConfig = JsonObject().apply {
                        // Sorting the map emits groups by ascending address, e.g. defaults 1–3
                        // plus saved address 5 give 1, 2, 3, 5.
                        add("groups", JsonArray().also { groups -> mergedGroups.toSortedMap().values.forEach(groups::add) })
                        // syncClock is read from the saved thermostat object and is false when
                        // absent.
                        addProperty("syncClock", environment.thermostat?.get("syncClock")?.asBoolean ?: false)
                    }
                    JsonObject().apply { add("onboardTempConfig", onboardTempConfig) }
                }
                else -> when (capability) {
                    // Otherwise the payload is wrapped under the capability's key, or left as an
                    // empty object when missing.
                    BoardCapability.THERMOSTAT -> JsonObject().apply { payload?.let { add("onboardTempConfig", it) } }
                    BoardCapability.LIGHT -> JsonObject().apply { payload?.let { add("lightControl", it) } }
                    BoardCapability.BASIC_CONTROL -> payload ?: JsonObject()
                }
            }
        } else if (capability == BoardCapability.THERMOSTAT) {
            // The s102 thermostat editor gets a full config built from defaults, with thermostat
            // control, light control and the delay flag replaced by saved values where they parse.
            val defaults = M102EnvironmentConfig.defaults()
            val control = environment.thermostat?.let {
                runCatching {
                    // Saved thermostat JSON may hold the control nested under thermostatControl or
                    // flat; any parse failure falls back to the defaults.
                    it.getAsJsonObject("thermostatControl")?.let { nested ->
                        gson.fromJson(nested, M102ThermostatControl::class.java)
                            ?: gson.fromJson(it, M102ThermostatControl::class.java)
                    } ?: gson.fromJson(it, M102ThermostatControl::class.java)
                }.getOrNull()
            } ?: defaults.thermostatControl
            // The delay flag lives on the thermostat object, matching how extractPayload writes
            // it.
            val delayEnabled = environment.thermostat?.get("compressorDelayEnabled")?.asBoolean
                ?: defaults.compressorDelayEnabled
            val lightControl = environment.light
                ?.let { runCatching { gson.fromJson(it, M102LightControl::class.java) }.getOrNull() }
                ?: defaults.lightControl
            gson.toJsonTree(defaults.copy(
                thermostatControl = control,
                lightControl = lightControl,
                compressorDelayEnabled = delayEnabled,
            )).asJsonObject
        } else {
            payload ?: JsonObject()
        }
        // Only environment is replaced; all other installation fields are carried over by copy.
        return installation.copy(environment = environmentJson)
    }

    /**
     * Merges selected fields of saved groups into target by address; groups with no address are
     * skipped, and values are deep-copied so target never shares nodes with source.
     */
    private fun overlay(
        target: MutableMap<Int, JsonObject>,
        source: JsonObject?,
        fields: List<String>,
    ) {
        source?.getAsJsonArray("groups")?.forEach { element ->
            val group = element.asJsonObject
            val address = group.get("address")?.asInt ?: return@forEach
            val base = target[address]?.deepCopy()
                ?: JsonObject().apply { addProperty("address", address) }
            fields.forEach { field -> group.get(field)?.let { base.add(field, it.deepCopy()) } }
            target[address] = base
        }
    }

    companion object {
        private const val ARG_INSTALLATION = "installation"
        private val ONBOARD_GROUP_FIELDS = listOf("enabled", "mode", "targetTemp", "deadZoneTemp")
        /**
         * Drivers whose default groups are generated per address instead of taken from
         * OnboardTempConfig().
         */
        private val ADH_STYLE_DRIVER_IDS = setOf("adh815", "adh815_wrapped", "sk918", "sk918_sk808")

        /**
         * Builds the bundle that currentInstallation reads back; a null installation gives an
         * empty bundle, so only the live state can supply one.
         */
        fun arguments(installation: MainBoardInstallation?): Bundle = Bundle().apply {
            installation?.let { putString(ARG_INSTALLATION, Gson().toJson(it)) }
        }
    }
}
