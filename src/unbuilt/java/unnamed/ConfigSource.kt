package unnamed

/**
 * Source of the [MainBoardInstallation] configuration.
 */
interface ConfigSource {
    /**
     * Loads the current configuration.
     * @return The loaded [MainBoardInstallation] or null.
     */
    suspend fun load(): MainBoardInstallation?

    /**
     * Saves the provided configuration, overwriting the existing one.
     * @param config The [MainBoardInstallation] to save.
     */
    suspend fun replace(config: MainBoardInstallation)
}
