package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.BoardSerialConfig
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.BoardCatalog
import com.google.gson.JsonObject
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardCatalogTest {
    /** Every definition in the build resolves by its id and builds its protocol, workflow and settings. */
    @Test
    fun buildsEveryBoardDefinitionInTheBuild() {
        val definitions = BoardCatalog.definitions
        assertTrue(definitions.isNotEmpty())
        definitions.forEach { definition ->
            assertSame(definition, BoardCatalog.get(" ${definition.driverId} "))
            val serial = BoardSerialConfig(definition.driverId, definition.name, "/dev/null", definition.connection.defaultBaudRate)
            definition.createProtocol(definition.serialSettingsFactory(serial, JsonObject()), JsonObject())
            definition.workflowFactory()
            // Required fields (xj_smart's device id, m2301's address) take their schema defaults.
            val defaults = JsonObject().apply {
                definition.settingsSchema.fields.filter { it.required }.forEach { f ->
                    val value = f.defaultValue ?: "/dev/null" // huie_y's Y-axis port has no default
                    if (f.type == SettingType.INTEGER) addProperty(f.key, value.toLong()) else addProperty(f.key, value)
                }
            }
            val decoded = definition.settingsCodec.decode(defaults)
            assertTrue("${definition.driverId}: $decoded", decoded.isSuccess)
        }
    }
}
