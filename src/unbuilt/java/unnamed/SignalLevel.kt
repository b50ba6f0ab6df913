/*
 * Four signal levels: strong, weak, passive and unsupported.
 */
package unnamed

public enum class SignalLevel { STRONG, WEAK, PASSIVE, UNSUPPORTED }
