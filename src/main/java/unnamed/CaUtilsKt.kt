/*
 * Exposes a board profile's command options through an internal unwrap extension.
 */
package unnamed

import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardProfile

internal fun BoardProfile.unwrap(): BoardHardwareOptions = commandOptions
