/*
 * Builds one board session definition with a 115200 baud profile and no sub-board. It maps 100
 * channels on a single board in pages of 3, allows 8 vend attempts and queries the board id after
 * connecting. The type mapping spans 0 to 255 with type 1 reserved.
 */
package unnamed

object BoardSettings {
    /**
     * Built once, when the object is first accessed, and shared by every reader afterwards.
     */
    val value: BoardDefinition = BoardFactory.createBoardSession(
        profile = BoardFactory.createProfile(
            profileId = "dida",
            displayName = "Dida",
            baudRate = 115200,
            capabilities = BoardCapabilities(hasSubBoard = false),
            protocolFactory = { DidaProtocol() },
            mappingPolicy = ChannelMappingPolicy.mapSingleBoard(totalChannels = 100, pageSize = 3),
            vendPolicy = BoardVendFlowPolicy(attempts = 8),
            hardwareOptions = BoardHardwareOptions(false, false, false, false, false, queryBoardIdAfterConnection = true),
            pollingCommandRuntimeFactory = { BusinessPollingCommandRuntime() },
        ),
        // every type from 0 to 255 except 1, which is passed on its own
        typeMapping = TypeMappings.mappingOf(
            *TypeMappings.entriesFor(*(0..255).filter { it != 1 }.toIntArray()),
            reservedTypes = setOf(1),
            extraTypes = emptySet(),
        ),
        boardFactory = ::Board,
    )
}
