// Stand-in for the object-storage SDK's put request (PutObjectRequest in the Aliyun OSS Android SDK,
// not served): bucket, object key, local file, upload-callback parameters and a progress callback.
package unnamed

class PutRequest(val bucket: String?, val key: String, val uploadFilePath: String) {
    /** callbackUrl, callbackBody, callbackBodyType: the storage host posts callbackBody to callbackUrl after the upload. */
    var callbackParam: Map<String, String> = emptyMap()

    /** Called with (request, bytes sent, total bytes) while the file is sent. */
    var progressCallback: ((PutRequest, Long, Long) -> Unit)? = null
}

/** Result of a put: request id from the storage host, HTTP status, and the callback's answer as body. */
class PutResult(val requestId: String?, val statusCode: Int, val responseBody: String?)
