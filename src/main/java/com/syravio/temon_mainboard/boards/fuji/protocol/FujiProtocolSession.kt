/*
 * Holds volatile session flags so other threads see each write without locking.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

class FujiProtocolSession {
    @Volatile var commandActive = false
    @Volatile var isCoffeeMachine = false
    @Volatile var vmcVersion: String? = null
}
