// Stand-in for the object-storage SDK's service error (ServiceException in the Aliyun OSS Android SDK,
// not served): the storage host answered with an error document.
package unnamed

class ServiceErrorException(
    val requestId: String?,
    val errorCode: String?,
    val hostId: String?,
    val rawMessage: String?
) : Exception("$errorCode (requestId=$requestId)")
