package com.syravio.temon_mainboard.api

/** One serial frame received on a port. */
data class SerialFrame(val port: String, val bytes: ByteArray)
