/*
 * Lists the result kinds hardware validation parsing can produce.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

/** 硬件验证解析后的结果类型。 */
enum class HardwareValidationParsedKind {
    VERSION,
    VEND_STATUS,
    OPEN_RESULT,
    TEMPERATURE,
    RAW
}
