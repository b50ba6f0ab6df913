/*
 * Exposes the encrypted Kkit808 board definition, built once through the shared variant factory.
 */
package com.syravio.temon_mainboard.boards.kkit808

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.boards.kkit808.protocol.Kkit808Variant

object Kkit808Definition {
    val value: BoardDefinition = createKkit808Definition(Kkit808Variant.ENCRYPTED)
}
