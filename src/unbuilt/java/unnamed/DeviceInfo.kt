/*
 * Mutable holder for four decoded codes, all null until set.
 */
package unnamed

class DeviceInfo {
    var protocolCode: Int? = null
    var channelNo: Int? = null
    var protocolStateCode: Int? = null
    var protocolDetectionCode: Int? = null
}
