/*
 * The value kinds that SchemaJsonCodec checks each setting against.
 */
package com.syravio.temon_mainboard.api

enum class SettingType {
    BOOLEAN,
    INTEGER,
    STRING,
    ENUM,
}
