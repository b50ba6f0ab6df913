/*
 * Mutable serial-port settings contract, implemented by BoardSerialConfig and passed to
 * BoardWorkflow.createBoard.
 */
package com.syravio.temon_mainboard.api

interface BoardSerialSettings {
    var driverId: String?
    var displayName: String?
    var port: String?
    var baudRate: Int
    var encrypted: Boolean
}
