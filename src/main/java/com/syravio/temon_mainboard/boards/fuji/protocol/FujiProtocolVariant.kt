/*
 * Gives each message kind of the Fuji protocol its byte code, for the two variants STANDARD and
 * VSI. Both variants use the same layout: the same kind sits at the same low nibble in each. Only
 * the high nibbles differ, for example ack is 0xB0 against 0xA0 and vendCommand is 0xD4 against
 * 0xF4.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

/**
 * Within each variant all 19 codes are distinct. STANDARD uses the B, C and D ranges and VSI uses
 * A, E and F, so no code belongs to both variants.
 */
enum class FujiProtocolVariant(
    val driverId: String,
    val ack: Int,
    val nak: Int,
    val poll: Int,
    val serviceReport: Int,
    val actionReport: Int,
    val infoReport: Int,
    val statusReport: Int,
    val buttonReport: Int,
    val vendReport: Int,
    val configRequest: Int,
    val updateRequest: Int,
    val configCommand: Int,
    val controlCommand: Int,
    val infoCommand: Int,
    val statusCommand: Int,
    val vendCommand: Int,
    val updateCommand: Int,
    val costReport: Int,
    val costCommand: Int,
) {
    STANDARD(
        driverId = "fuji_std",
        ack = 0xB0,
        nak = 0xB1,
        poll = 0xB2,
        serviceReport = 0xC0,
        actionReport = 0xC1,
        infoReport = 0xC2,
        statusReport = 0xC3,
        buttonReport = 0xC4,
        vendReport = 0xC5,
        configRequest = 0xC6,
        updateRequest = 0xC7,
        configCommand = 0xD0,
        controlCommand = 0xD1,
        infoCommand = 0xD2,
        statusCommand = 0xD3,
        vendCommand = 0xD4,
        updateCommand = 0xD5,
        costReport = 0xCC,
        costCommand = 0xDB,
    ),
    VSI(
        driverId = "fuji_vsi",
        ack = 0xA0,
        nak = 0xA1,
        poll = 0xA2,
        serviceReport = 0xE0,
        actionReport = 0xE1,
        infoReport = 0xE2,
        statusReport = 0xE3,
        buttonReport = 0xE4,
        vendReport = 0xE5,
        configRequest = 0xE6,
        updateRequest = 0xE7,
        configCommand = 0xF0,
        controlCommand = 0xF1,
        infoCommand = 0xF2,
        statusCommand = 0xF3,
        vendCommand = 0xF4,
        updateCommand = 0xF5,
        costReport = 0xEC,
        costCommand = 0xFB,
    );

    /**
     * A getter, so it builds a new set on each access. It holds the nine report and request codes.
     */
    val reportCommands get() = setOf(
        serviceReport,
        actionReport,
        infoReport,
        statusReport,
        buttonReport,
        vendReport,
        configRequest,
        updateRequest,
        costReport,
    )

    /**
     * Adds ack, nak, poll and the seven command codes to the report set. This gives 19 members,
     * because none of these codes repeats a report code.
     */
    val allCommands get() = reportCommands + setOf(
        ack,
        nak,
        poll,
        configCommand,
        controlCommand,
        infoCommand,
        statusCommand,
        vendCommand,
        updateCommand,
        costCommand,
    )
}
