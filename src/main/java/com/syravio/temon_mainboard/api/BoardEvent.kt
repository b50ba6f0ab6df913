/*
 * Defines the closed set of events that carry board readings, raw serial frames, diagnostics,
 * price-sync results and vend outcomes. Because the class is sealed, a `when` over it can cover
 * every case without an else branch. Every event except FrameReceived names a driverId, and only
 * Diagnostic allows it to be null.
 */
package com.syravio.temon_mainboard.api

import com.syravio.temon_base.model.vend.VendFailure
import com.syravio.temon_mainboard.model.ComDataBean

sealed class BoardEvent {
    data class FrameReceived(val frame: SerialFrame) : BoardEvent()
    data class VersionReceived(
        val driverId: String,
        val version: ComDataBean.Version
    ) : BoardEvent()
    data class TemperatureReceived(
        val driverId: String,
        val temperature: ComDataBean.Temp
    ) : BoardEvent()
    data class HumidityReceived(
        val driverId: String,
        val humidity: ComDataBean.Humidity
    ) : BoardEvent()
    data class ConnectionDiagnostic(
        val driverId: String,
        val port: String?,
        val message: String
    ) : BoardEvent()
    data class Diagnostic(
        val driverId: String?,
        val message: String
    ) : BoardEvent()
    /**
     * Snapshot and error both default to null, so a consumer must handle an instance that carries
     * neither.
     */
    data class FujiDiagnostic(
        val driverId: String,
        val snapshot: FujiDiagnosticSnapshot? = null,
        val error: String? = null
    ) : BoardEvent()
    /**
     * The type does not tie cashPrices to success, so a consumer must check cashPrices for null
     * separately.
     */
    data class FujiPriceSync(
        val driverId: String,
        val success: Boolean,
        val error: String? = null,
        val cashPrices: List<Int>? = null
    ) : BoardEvent()
    /**
     * Failure defaults to null and is not tied to success by the type.
     */
    data class VendCallback(
        val driverId: String,
        val channel: String,
        val success: Boolean,
        val code: Int,
        val message: String,
        val failure: VendFailure? = null
    ) : BoardEvent()
}
