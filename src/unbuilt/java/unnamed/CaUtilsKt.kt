package unnamed

/**
 * Hands back commandOptions with no validation or conversion.
 */
internal fun BoardProfile.unwrap(): BoardHardwareOptions = commandOptions
