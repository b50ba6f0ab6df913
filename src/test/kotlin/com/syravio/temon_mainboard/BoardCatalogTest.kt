package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.BoardSerialConfig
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
            assertTrue(definition.driverId, definition.settingsCodec.decode(JsonObject()).isSuccess)
        }
    }
}
