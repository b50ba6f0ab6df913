/*
 * Gathers the mainboard board definitions in one fixed list and indexes them by driverId, failing
 * during object initialization if two definitions share an id.
 */
package unnamed

object MainboardDriverRegistry {
    val definitions: List<BoardDefinition> = listOf(
        MachineProfiles.getProfile(),
        KeyProvider.getValue(),
        OemProfiles.getProfile(),
        DriverProfiles.getProfile(),
        ControllerProfiles.getProfile(),
        Adh815Holder.getValue(),
        Adh815Profile.getProfile(),
        TemonBoardConfig.getConfig(),
        DeviceConfigs.getValue(),
        ButtonProfiles.getProfile(),
        BoardCatalog.getValue(),
        RuntimeConfigHolder.getDefaultConfig(),
        PortConfigFactory.getValue(),
        RelayPorts.getProfile(),
        BoardSettings.getConfig(),
        FujiDeviceProfile.getValue(),
        FujiBoardProfiles.getValue(),
        SensorProfiles.getProfile(),
        ValveProfiles.getProfile(),
        ChannelProfiles.getProfile(),
        PumpProfiles.getProfile(),
        ShipTimeSettings.getValue(),
        ChuanyiBoardProfile.getProfile()
    )

    /**
     * associateBy keeps the last definition for a repeated id, so a map smaller than the list
     * means a duplicate; the init check turns that into an IllegalArgumentException.
     */
    private val byId: Map<String, BoardDefinition> = definitions.associateBy { it.driverId }

    init {
        require(byId.size == definitions.size) { "Duplicate mainboard driverId" }
    }

}
