// Stand-in for the object-storage SDK's client-side error (ClientException in the Aliyun OSS Android SDK,
// not served): the request could not be sent or its answer not read (network, file).
package unnamed

class ClientErrorException(message: String?, cause: Throwable? = null) : Exception(message, cause)
