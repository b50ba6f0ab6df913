/*
 * Mutable holder of five integer settings, each starting at 0 and replaced whole by its setter; no
 * setter checks or clamps its argument, so any Int, negatives included, is stored exactly as
 * given.
 */
package unnamed

class CommandHeader {
    private var address: Int = 0
    private var lineSequence: Int = 0
    private var motorThresholdScale: Int = 0
    private var positiveNegative: Int = 0
    private var runMode: Int = 0

    public fun setAddress(address: Int) {
        this.address = address
    }

    public fun setLineSequence(lineSequence: Int) {
        this.lineSequence = lineSequence
    }

    public fun setMotorThresholdScale(motorThresholdScale: Int) {
        this.motorThresholdScale = motorThresholdScale
    }

    public fun setPositiveNegative(positiveNegative: Int) {
        this.positiveNegative = positiveNegative
    }

    public fun setRunMode(runMode: Int) {
        this.runMode = runMode
    }
}
