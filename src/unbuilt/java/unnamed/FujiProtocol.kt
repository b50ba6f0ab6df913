/*
 * Holds two code tables for one byte-level protocol, one per variant, each giving the same message
 * roles different single-byte values. Callers read single codes through the public properties,
 * while reportCodes and knownCodes group all of them, including the private ones, for membership
 * checks.
 */
package unnamed

enum class FujiProtocol(
    val driverId: String,
    val ack: Int,
    val nak: Int,
    val poll: Int,
    private val serviceReport: Int,
    private val actionReport: Int,
    val infoReport: Int,
    val statusReport: Int,
    private val buttonReport: Int,
    val vendReport: Int,
    private val configRequest: Int,
    val updateRequest: Int,
    private val configCommand: Int,
    private val controlCommand: Int,
    val infoCommand: Int,
    val statusCommand: Int,
    val vendCommand: Int,
    val updateCommand: Int,
    private val costReport: Int,
    private val costCommand: Int,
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
        costCommand = 0xDB
    ),
    /**
     * Same roles shifted: ack, nak and poll move from 0xB_ to 0xA_, reports from 0xC_ to 0xE_, and
     * commands from 0xD_ to 0xF_.
     */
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
        costCommand = 0xFB
    );

    /**
     * Rebuilt on every access; holds the nine report and request codes, so a code can be tested
     * without exposing the private fields, e.g. 0xC0 to 0xC7 plus 0xCC for STANDARD.
     */
    val reportCodes: Set<Int>
        get() = setOf(
            serviceReport,
            actionReport,
            infoReport,
            statusReport,
            buttonReport,
            vendReport,
            configRequest,
            updateRequest,
            costReport
        )

    /**
     * Adds ack, nak, poll and the seven command codes to reportCodes, giving nineteen distinct
     * values per variant.
     */
    val knownCodes: Set<Int>
        get() = reportCodes + setOf(
            ack,
            nak,
            poll,
            configCommand,
            controlCommand,
            infoCommand,
            statusCommand,
            vendCommand,
            updateCommand,
            costCommand
        )
}
