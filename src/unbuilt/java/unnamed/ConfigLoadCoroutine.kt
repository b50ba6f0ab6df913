/*
 * Forwards a configuration to the controller's validated config loading and returns its result.
 */
package unnamed

private suspend fun MainBoardController.loadConfig(config: MainConfig): OperationResult =
    loadValidatedConfig(config)
